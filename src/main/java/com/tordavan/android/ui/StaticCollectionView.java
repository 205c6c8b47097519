package com.tordavan.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a static collection view. All child {@link View}s are added to
 * {@link LinearLayout}s that will be added to the {@link StaticCollectionView} as rows.
 * 
 * Data is supplied to the {@link StaticCollectionView} via a {@link ListAdapter} that 
 * provides the constructed {@link View}s for each item.
 * 
 * This collection view supports:
 * - Static collection views (as opposed to scrollable ones)
 * - Configurable item vertical spacing
 * - Configurable empty view, which is displayed when there are no items to display
 */
public class StaticCollectionView extends LinearLayout {
	private SparseArray<List<View>> _typedViewsCache = new SparseArray<List<View>>();
	private ListAdapter _adapter;
	private LinearLayout _row;
	private AdapterView.OnItemClickListener _itemClickListener;
	private int _verticalSpacing;
	private int _columns;
	private View _emptyView;
	
	/**
	 * Constructs a single-column collection view.
	 */
	public StaticCollectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// The static collection view is made up of several (vertically stacked) rows,
		// which are LinearLayouts
		setOrientation(LinearLayout.VERTICAL);
		_columns = 1;
	}
	
	public StaticCollectionView(Context context) {
		this(context, null);
	}
	
	public ListAdapter getAdapter() {
		return _adapter;
	}
	
	public void setAdapter(ListAdapter adapter) {
		if (_adapter != null) {
			_adapter.unregisterDataSetObserver(_observer);
		}
		
		_adapter = adapter;
		
		if (_adapter != null) {
			_adapter.registerDataSetObserver(_observer);
		}
		
		initViewsFromAdapter();
	}
	
	public AdapterView.OnItemClickListener getOnItemClickListener() {
		return _itemClickListener;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		_itemClickListener = itemClickListener;
	}
	
	public int getColumns() {
		return _columns;
	}
	
	/**
	 * The new count takes effect on the next rebuild from the adapter.
	 */
	public void setColumns(int columns) {
		_columns = columns;
		invalidate();
		requestLayout();
	}
	
	public int getVerticalSpacing() {
		return _verticalSpacing;
	}
	
	public void setVerticalSpacing(int spacing) {
		_verticalSpacing = spacing;
		initViewsFromAdapter();
	}
	
	/**
	 * Starts a new row every _columns items, so index 0 must come first; with 3 columns, indices
	 * 0, 3 and 6 open rows. The click listener is bound only if one is set at this point.
	 */
	public void addViewToStaticCollection(View view, final int index) {
		if (index % _columns == 0) {
			addRow(index);
		}
		
		if (_itemClickListener != null && view != _emptyView) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_itemClickListener.onItemClick(null, v, index, 0);
				}
			});
		}
		
		_row.addView(view);
	}
	
	/**
	 * Sets the view that will be displayed if there are no data items for
	 * the static collection view.
	 */
	public void setEmptyView(View emptyView) {
		_emptyView = emptyView;
	}
	
	protected void initViewsFromAdapter() {
		// A full build: the cache is emptied and getView gets no convert views. The new views are
		// cached by type for the next refresh.
		_typedViewsCache.clear();
		removeAllViewsInLayout();

		if (_adapter != null) {
			// Adds all of the attached adapter's views
			int numViews = _adapter.getCount();
			for (int i = 0; i < numViews; i++) {
				View view = _adapter.getView(i, null, this);
				addToTypesMap(_adapter.getItemViewType(i), view, _typedViewsCache);
				addViewToStaticCollection(view, i);
			}
			
			// The empty view is detached from any earlier parent so it can be re-added. It is
			// shown only when the adapter has no items.
			if (_emptyView != null && _emptyView.getParent() != null) {
				ViewGroup emptyViewParent = (ViewGroup) _emptyView.getParent();
				emptyViewParent.removeView(_emptyView);
			}
			
			// Displays the empty view last, if any exists and there are no data items
			if (_adapter.getCount() < 1 && _emptyView != null) {
				// Index 0 opens a new row for it, and it never gets the item click listener.
				addViewToStaticCollection(_emptyView, 0);
			}
		}
	}
	
	/**
	 * Only reached from the data observer, which is registered only on a non-null adapter.
	 */
	protected void refreshViewsFromAdapter() {
		/* Views from the previous pass are reused as convert views, taken by
		 * view type from the old map. A new map holds all of the views that
		 * are currently being displayed.*/
		SparseArray<List<View>> swap = _typedViewsCache;
		_typedViewsCache = new SparseArray<List<View>>();
		removeAllViewsInLayout();

		for (int i = 0; i < _adapter.getCount(); i++) {
			int type = _adapter.getItemViewType(i);
			View convertView = shiftCachedViewOfType(type, swap);
			convertView = _adapter.getView(i, convertView, this);
			addToTypesMap(type, convertView, _typedViewsCache);
			
			// A reused view can still be a child of an old row, since removeAllViewsInLayout only
			// drops the rows. It must be detached before being added again.
			if (convertView.getParent() != null) {
				ViewGroup myParent = (ViewGroup) convertView.getParent();
				myParent.removeView(convertView);
			}
			
			addViewToStaticCollection(convertView, i);
		}
		
		if (_emptyView != null && _emptyView.getParent() != null) {
			ViewGroup emptyViewParent = (ViewGroup) _emptyView.getParent();
			emptyViewParent.removeView(_emptyView);
		}
		
		// Displays the empty view last
		if (_adapter.getCount() < 1 && _emptyView != null) {
			addViewToStaticCollection(_emptyView, 0);
		}
	}
	
	private void addToTypesMap(int type, View view, SparseArray<List<View>> typedViewsCache) {
		List<View> singleTypeViews = typedViewsCache.get(type);
		if (singleTypeViews == null) {
			singleTypeViews = new ArrayList<View>();
			typedViewsCache.put(type, singleTypeViews);
		}
		
		singleTypeViews.add(view);
	}
	
	/**
	 * Takes the oldest cached view of the type, so reused views keep their previous order. Null
	 * means the adapter must create one.
	 */
	private View shiftCachedViewOfType(int type, SparseArray<List<View>> typedViewsCache) {
		List<View> singleTypeViews = typedViewsCache.get(type);
		if (singleTypeViews != null && singleTypeViews.size() > 0) {
			return singleTypeViews.remove(0);
		}
		
		return null;
	}
	
	/**
	 * Adds a {@link LinearLayout} styled as a row to the static
	 * collection view.
	 */
	private void addRow(int index) {
		_row = new LinearLayout(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		// Spacing is a top margin on every row, including the first.
		params.setMargins(0, _verticalSpacing, 0, 0);
		_row.setLayoutParams(params);
		_row.setOrientation(LinearLayout.HORIZONTAL);
		addView(_row);
	}
	
	private final DataSetObserver _observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			refreshViewsFromAdapter();
		}
		
		@Override
		public void onInvalidated() {
			// Clears the rows without rebuilding them; a later onChanged refills them.
			removeAllViewsInLayout();
		}
	};
}
