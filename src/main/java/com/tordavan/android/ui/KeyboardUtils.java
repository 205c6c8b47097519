package com.tordavan.android.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Utility class for manipulating the soft keyboard.
 */
public class KeyboardUtils {
	
	/**
	 * Hides the soft keyboard from the screen.
	 *  
	 * @param view <code>View</code> to start the hide request from
	 * @param activity Activity to perform the request from
	 * @param implicitOnly whether to pass {@link android.view.inputmethod.InputMethodManager#HIDE_IMPLICIT_ONLY}
	 */
	public static void hideKeyboard(View view, Activity activity, boolean implicitOnly) {
		// A null manager skips the hide, but the window mode below is still set.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);  
		if (imm != null) {
			// 0 passes no flags.
			imm.hideSoftInputFromWindow(view.getWindowToken(), implicitOnly ? InputMethodManager.HIDE_IMPLICIT_ONLY : 0);
		}
		
		// Keeps the keyboard hidden for the activity's window
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * Shows the soft keyboard.
	 *  
	 * @param view <code>View</code> to show the keyboard for
	 * @param activity Activity to perform the request from
	 */
	public static void showKeyboard(View view, Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// 0 passes no flags; the window mode below is set even when the manager is
			// unavailable.
			imm.showSoftInput(view, 0);
		}
		
		// Keeps the keyboard visible for the activity's window
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
}
