/*
 * Shows, updates and dismisses one shared alert dialog and one shared progress dialog for any
 * activity, keeping each in a static field that outlives the calling screen. Every show call first
 * asks the matching hide method to dismiss whatever dialog the field still holds, then builds a
 * new dialog, stores it, posts its show() to the activity's UI thread and returns it at once. Hide
 * and change calls do nothing unless the activity is non-null and the stored dialog is currently
 * showing. The shorter overloads each pass fixed defaults down to the longest overload, which does
 * all the work.
 */
package com.tordavan.wsdm.client.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.tordavan.wsdm.client.R;

// utility class to manage a single instance of AlertDialog and ProgressDialog
// that can persist across the lifespan of the application because they are 
// static
public class MyDialogs {
	/**
	 * Last alert built by showAlert; the next showAlert or hideAlert dismisses it through this
	 * field.
	 */
	private static AlertDialog alertDialog;
	private static ProgressDialog progressDialog;
	
	public static AlertDialog showAlert(Activity activity, String title) 
	{
		return showAlert(activity, title, (String)null);
	}

	public static AlertDialog showAlert(Activity activity, String title, String message) 
	{
		return showAlert(activity, title, message, (DialogInterface.OnDismissListener)null);
	}
	
	/**
	 * The shorter alert overloads end here with a cancelable dialog that has no buttons, cancel
	 * listener or icon, so the user closes it by cancelling, or code closes it with hideAlert.
	 */
	public static AlertDialog showAlert(Activity activity, String title, String message, DialogInterface.OnDismissListener onDismiss)
	{	
		return showAlert(activity, title, message, true, null, null, null, null, null, null, null, onDismiss, null);
	}
		
	/**
	 * Builds the alert with the app's alert theme, adds only the buttons whose titles are
	 * non-empty, and returns the dialog before the UI thread has necessarily shown it.
	 */
	public static AlertDialog showAlert(
			Activity activity, 
			String title, 
			String message,
			
			final boolean isCancelable,
			DialogInterface.OnCancelListener onCancel,
			
			String positiveButtonTitle,
			final DialogInterface.OnClickListener onPositiveClick,

			String negativeButtonTitle,
			final DialogInterface.OnClickListener onNegativeClick,
			
			String neutralButtonTitle,
			final DialogInterface.OnClickListener onNeutralClick,
			
			DialogInterface.OnDismissListener onDismiss, 
			
			Drawable icon)
	{
		// Dismisses the previous alert first, because the field is about to be overwritten and the
		// old dialog could no longer be reached through it.
		hideAlert(activity);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);
		alertBuilder.setCancelable(isCancelable);
		if (icon != null) {
			alertBuilder.setIcon(icon);
		}
		// A cancel listener is attached only for cancelable dialogs, so onCancel is ignored when
		// isCancelable is false.
		if (isCancelable) {
			alertBuilder.setOnCancelListener(onCancel);
		}
		if (onDismiss != null) {
			alertBuilder.setOnDismissListener(onDismiss);
		}
		// TextUtils.isEmpty treats null and "" alike, so passing null for positiveButtonTitle
		// drops that button and onPositiveClick goes unused.
		if (!TextUtils.isEmpty(positiveButtonTitle)) {
			alertBuilder.setPositiveButton(positiveButtonTitle, onPositiveClick);
		}
		if (!TextUtils.isEmpty(negativeButtonTitle)) {
			alertBuilder.setNegativeButton(negativeButtonTitle, onNegativeClick);
		}
		if (!TextUtils.isEmpty(neutralButtonTitle)) {
			alertBuilder.setNeutralButton(neutralButtonTitle, onNeutralClick);
		}
		alertDialog = alertBuilder.create();
		// create() runs on the calling thread, but show() must run on the UI thread, so a caller
		// on a worker thread gets the dialog back before it is visible.
		activity.runOnUiThread(new Runnable(){
		    @Override
		    public void run(){
		    	alertDialog.show();
		    }
		});
		return alertDialog;
	}
	
	public static void hideAlert(Activity activity) {
		if (activity != null && alertDialog != null && alertDialog.isShowing()) {
			// Captures the current dialog in a final local so the queued dismiss still closes this
			// instance even if a showAlert call replaces the field before the runnable runs.
			final AlertDialog dialog = alertDialog;
			activity.runOnUiThread(new Runnable(){
			    @Override
			    public void run(){
			    	dialog.dismiss();
			    }
			});
		}
	}
	
	public static ProgressDialog showProgress(
		Activity activity,
		String title) 
	{
		return showProgress(activity, title, (String)null);
	}

	public static ProgressDialog showProgress(
		Activity activity,
		String title,
		String message)
	{	
		// Defaults: indeterminate spinner, no progress values, cancelable, no cancel listener.
		return showProgress(activity, title, message, true, 0, 0);
	}
	
	public static ProgressDialog showProgress(
		Activity activity,
		String title,
		String message,
		boolean isIndeterminate,
		int maxProgress,
		int progress)
	{	
		 return showProgress(activity, title, message, isIndeterminate, maxProgress, progress, true, null);
		}

	public static ProgressDialog showProgress(
		Activity activity,
		String title,
		String message,
		boolean isIndeterminate,
		int maxProgress,
		int progress,
		final boolean isCancelable,
		DialogInterface.OnCancelListener cancelListener)
	{	
		// As with alerts, the old progress dialog is dismissed before the field points to the new
		// one.
		hideProgress(activity);
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(isIndeterminate);
		progressDialog.setCancelable(isCancelable);
		// Maximum and current progress only matter for the horizontal bar, so they are applied
		// only when isIndeterminate is false.
		if (!isIndeterminate) {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(maxProgress);
			progressDialog.setProgress(progress);
		}
		if (isCancelable) {
			progressDialog.setOnCancelListener(cancelListener);
		}
		
		activity.runOnUiThread(new Runnable(){
		    @Override
		    public void run() {
		    	progressDialog.show();
		    }
		});
		return progressDialog;
	}
	
	/**
	 * Replaces the title of the progress dialog on screen, not its message; nothing happens when
	 * no progress dialog is showing.
	 */
	public static void changeProgress(Activity activity, final String newText) {
		if (activity != null && progressDialog != null && progressDialog.isShowing()) {
			activity.runOnUiThread(new Runnable(){
			    @Override
			    public void run() {
			    	progressDialog.setTitle(newText);
			    }
			});
		}
	}
	
	public static void hideProgress(Activity activity) {
		if (activity != null && progressDialog != null && progressDialog.isShowing()) {
			final ProgressDialog dialog = progressDialog;
			activity.runOnUiThread(new Runnable(){
			    @Override
			    public void run(){
			    	dialog.dismiss();
			    }
			});
		}
	}
	
}
