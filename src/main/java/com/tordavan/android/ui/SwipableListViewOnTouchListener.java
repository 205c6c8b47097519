package com.tordavan.android.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class SwipableListViewOnTouchListener implements View.OnTouchListener {
	private float _posX;
	private float _posY;
	private float _swipeDeltaX, _swipeXThreshold;
	private boolean _isSlidingHorizontally;
    private boolean _isSlidingVertically;
	private View _touchedItemView;
	private ListView _listView;
	private SwipableListViewSwipeListener _listener;
	
	/**
	 * Constructs a SwipableListViewOnTouchListener to be applied to the
	 * attached listView.
	 * 
	 * @param listView           ListView that touch events will be called on
	 * @param swipeXThreshold    Swipe threshold to determine if a swipe should go all the way (complete) or cancel
	 * @param listener           Swipe listener callback class for handling swipe and click events
	 */
	public SwipableListViewOnTouchListener(ListView listView, float swipeXThreshold, SwipableListViewSwipeListener listener){
		_listView = listView;
		_posX = 0;
		_posY = 0;
		_swipeDeltaX = 0;
		_isSlidingHorizontally = false;
		_isSlidingVertically = false;
		_listener = listener;
		_swipeXThreshold = swipeXThreshold;
	}
	
	public float getSwipeDeltaX() {
		return _swipeDeltaX;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Events are consumed except during vertical movement, including when no item view is
		// touched.
		boolean isTouchConsumed = true;
		// The item view is requested on every event; a null or detached view skips all handling
		// except clearing the sliding flags on UP or CANCEL.
		_touchedItemView = _listener.getTouchedListItemView();
		
		if (_touchedItemView != null && _touchedItemView.getParent() != null) {
			final float posX = event.getX();
			final float posY = event.getY();
			final int listItemPos = _listView.getPositionForView(_touchedItemView);
			final long listItemId = _listView.getAdapter().getItemId(listItemPos);
			final boolean isSwipable = _listener.isItemSwipable(listItemPos, listItemId);
			
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					_posX = posX;
					_posY = posY;
					
					// A new gesture resets the swipe total; the sliding flags are cleared only by
					// UP or CANCEL.
					_swipeDeltaX = 0;
					_listener.onInitialTouch();
					break;
				}
				case MotionEvent.ACTION_UP: {
					if (_isSlidingVertically) {
						_isSlidingVertically = false;
						
						// Passes any vertical action up to the list view
						isTouchConsumed = false;
					} else {
						if (isSwipable && _isSlidingHorizontally) {
							// User has let go of the swiped item, so now perform the appropriate
							// callback on the swiped item.
							if (Math.abs(_swipeDeltaX) < ((float) _touchedItemView.getWidth() * _swipeXThreshold)) {
								_listener.onSwipeCancelled(_swipeDeltaX);
							} else {
								_listener.onSwipeFinished(_swipeDeltaX, listItemPos);
							}
							
							_isSlidingHorizontally = false;
						} else {
							if (_touchedItemView != null) {
								// An UP with no horizontal swipe counts as a click, as does one on
								// a non-swipable item.
								_listener.onItemClick(listItemPos, listItemId);
								_touchedItemView = null;
							}
						}
					} 
					
					break;
				}
				case MotionEvent.ACTION_CANCEL: {
					if (_isSlidingVertically) {
						_isSlidingVertically = false;
						
						// Pass any vertical swiping to the list view
						isTouchConsumed = false;
					} else {
						_isSlidingHorizontally = false;
						// Reports onSwipeCancelled even if no horizontal swipe started.
						_listener.onSwipeCancelled(_swipeDeltaX);
					}
					
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					// Movement of more than 20 pixels on Y from the down point locks the gesture
					// as vertical, unless a horizontal swipe already began. Vertical wins when
					// both axes exceed it.
					if (!_isSlidingHorizontally && (_isSlidingVertically || Math.abs(posY - _posY) > 20)) {
	                    _isSlidingVertically = true;
	                    
	                    // Pass any vertical swiping to the list view
	                    isTouchConsumed = false;
	                } else if (isSwipable && (_isSlidingHorizontally || Math.abs(posX - _posX) > 20)) {
	                    _isSlidingHorizontally = true;
	                    
	                    // Accumulates the horizontal distance the touched item has been swiped
	                    int deltaX = Math.round(posX - _posX);
	                    float translateX = _swipeDeltaX + deltaX;
	                    // The listener gets the previous and new totals before the stored total is
	                    // updated.
	                    _listener.onSwipe(_swipeDeltaX, translateX);
	                    _swipeDeltaX = translateX;
	                    
	                    _posX = posX;
	                } 
					
					break;
				}
			}
		}
		
	    if ((_touchedItemView == null || _touchedItemView.getParent() == null)
	            && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
	        _isSlidingHorizontally = false;
	        _isSlidingVertically = false;
	    }
	    
	    return isTouchConsumed;
	}
	
	/**
	 * Interface that must be implemented and passed into
	 * the {@link SwipableListViewOnTouchListener}.
	 * 
	 * The callback will be notified when any actions on a {@link ListView} that it is determined to be
	 * swipable have occurred.
	 */
	public interface SwipableListViewSwipeListener {
		/**
		 * Callback for when the user has completed the full swipe on the selected item.
		 * 
		 * @param swipeDeltaX        Distance of the move from the screen
		 * @param dismissPosition    The position to perform the dismiss action on
		 */
		void onSwipeFinished(float swipeDeltaX, int dismissPosition);
		
		/**
		 * Callback for when the user has not completed the full swipe on the selected item.
		 * 
		 * @param swipeDeltaX        Distance of the move from the screen
		 */
		void onSwipeCancelled(float swipeDeltaX);
		
		/**
		 * Callback for when the user performs a swipe on the selected item, but it has not
		 * yet been released.
		 * 
		 * @param prevSwipeDeltaX    Previous swipe distance from the side of the screen
		 * @param currSwipeDeltaX    Current swipe distance from the side of the screen
		 */
		void onSwipe(float prevSwipeDeltaX, float currSwipeDeltaX);
		
		/**
		 * Callback for when the initial touch down occurs.
		 */
		void onInitialTouch();
		
		/**
		 * Callback for when any list item is clicked.
		 * 
		 * @param position    Position of the clicked item
		 * @param id          ID of the clicked item
		 */
		void onItemClick(int position, long id);
		
		/**
		 * Callback for an initial touch event. Return the {@link View} that is displaying the list item
		 * that is currently being touched.
		 * 
		 * @return {@link View} currently being touched in the list view.
		 */
		View getTouchedListItemView();
		
		/**
		 * Flag that determines whether the item being touched should be treated as a swipable item.
		 * 
		 * @param position    Position of the item being touched in the list view
		 * @param id          ID of the item being touched in the list view
		 * @return            true if the item is swipable, false otherwise
		 */
		boolean isItemSwipable(int position, long id);
	}
}
