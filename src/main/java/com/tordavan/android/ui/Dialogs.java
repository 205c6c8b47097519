package com.tordavan.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

/**
 * Holds at most one alert and one progress dialog in static fields. Showing a new one replaces the
 * reference, so the hide methods only reach the most recent dialog of each kind.
 */
public class Dialogs {
	private static ProgressDialog progressDialog;
	private static AlertDialog alertDialog;
	
	/**
	 * Quick shorthand to show a simple alert dialog with just a title and no buttons.
	 */
	public static AlertDialog showAlert(Activity activity, String title) {
		return showAlert(activity, title, null);
	}
	
	/**
	 * Quick shorthand to show a simple alert dialog with a title and message, no buttons,
	 * and no callback when dismissed.
	 */
	public static AlertDialog showAlert(Activity activity, String title, String message) {
		return showAlert(activity, title, message, null);
	}
	
	/**
	 * Quick shorthand to show a simple cancelable alert dialog with a title, message, no buttons,
	 * and a callback for when the dialog is dismissed.
	 */
	public static AlertDialog showAlert(Activity activity, String title, String message, DialogInterface.OnDismissListener onDismiss) {
		return showAlert(activity, title, message, true, null, null, null, null, null, null, null, onDismiss, null);
	}
	
	/**
	 * Shows a configurable alert dialog. Any previously shown alert dialog is hidden first.
	 * 
	 * @param activity    Activity host for the alert dialog
	 * @param title       Title of the alert dialog
	 * @param message     Message of the alert dialog
	 * @param isCancelable    Whether this alert dialog is cancelable
	 * @param onCancel        Callback for when a dialog is cancelled
	 * @param positiveButtonTitle        Title of the positive button, or empty for none
	 * @param onPositiveClick    Callback for when positive button is clicked
	 * @param negativeButtonTitle        Title of the negative button, or empty for none
	 * @param onNegativeClick    Callback for when negative button is clicked   
	 * @param neutralButtonTitle Title of the neutral button, or empty for none
	 * @param onNeutralClick     Callback for when the neutral button is clicked
	 * @param onDismiss          Callback for when the dialog is dismissed
	 * @param icon               Drawable icon to display on the alert dialog
	 * @return                   AlertDialog constructed with the supplied config
	 */
	public static AlertDialog showAlert(
			Activity activity, 
			String title, 
			String message, 
			boolean isCancelable,
			DialogInterface.OnCancelListener onCancel,
			String positiveButtonTitle,
			DialogInterface.OnClickListener onPositiveClick,
			String negativeButtonTitle,
			DialogInterface.OnClickListener onNegativeClick,
			String neutralButtonTitle,
			DialogInterface.OnClickListener onNeutralClick,
			DialogInterface.OnDismissListener onDismiss,
			Drawable icon
			) {
		// Dismisses the previous alert before the static reference below is overwritten.
		hideAlert(activity);
		
		// Starts building the alert dialog
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		
		// Applies the title, message, and cancelable flag
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);
		alertBuilder.setCancelable(isCancelable);
		if (icon != null) {
			alertBuilder.setIcon(icon);
		}
		
		// The cancel listener is attached only to cancelable dialogs; for a non-cancelable one,
		// onCancel is ignored.
		if (isCancelable) {
			alertBuilder.setOnCancelListener(onCancel);
		}
		if (onDismiss != null) {
			alertBuilder.setOnDismissListener(onDismiss);
		}
		
		// A null or empty title leaves that button out, and its click callback is then ignored.
		if (!TextUtils.isEmpty(positiveButtonTitle)) {
			alertBuilder.setPositiveButton(positiveButtonTitle, onPositiveClick);
		}
		if (!TextUtils.isEmpty(negativeButtonTitle)) {
			alertBuilder.setNegativeButton(negativeButtonTitle, onNegativeClick);
		}
		if (!TextUtils.isEmpty(neutralButtonTitle)) {
			alertBuilder.setNeutralButton(neutralButtonTitle, onNeutralClick);
		}
		
		// Constructs the alert dialog
		alertDialog = alertBuilder.create();
		// The builder runs on the calling thread, but show() must run on the UI thread. When
		// called from another thread, show() is posted, so the returned dialog may not be showing
		// yet.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alertDialog.show();
			}
		});
		return alertDialog;
	}
	
	/**
	 * Hides the shown alert dialog if it is displayed.
	 */
	public static void hideAlert(Activity activity) {
		// Does nothing with a null activity, no dialog, or a dialog that is not showing. The
		// isShowing check runs on the calling thread and the dismiss on the UI thread.
		if (activity != null && alertDialog != null && alertDialog.isShowing()) {
			final AlertDialog dialog = alertDialog;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Shows an indeterminate progress spinner with title and no message.
	 */
	public static ProgressDialog showProgress(Activity activity, String title) {
		return showProgress(activity, title, null);
	}
	
	/**
	 * Shows an indeterminate progress spinner with title and message.
	 */
	public static ProgressDialog showProgress(Activity activity, String title, String message) {
		// Indeterminate, so the max and progress of 0 are never applied.
		return showProgress(activity, title, message, true, 0, 0);
	}
	
	/**
	 * Shows a progress spinner with title and message. Can be specified as either
	 * indeterminate (spinner) or determinate (horizontal progress bar). For
	 * determinate, supply a starting progress as well as a maximum progress.
	 */
	public static ProgressDialog showProgress(Activity activity, String title, String message, boolean isIndeterminate, int max, int progress) {
		return showProgress(activity, title, message, isIndeterminate, max, progress, true, null);
	}
	
	/**
	 * Shows a progress spinner with title and message. Can be specified as either
	 * indeterminate (spinner) or determinate (horizontal progress bar). For
	 * determinate, supply a starting progress as well as a maximum progress.
	 */
	public static ProgressDialog showProgress(final Activity activity, String title, String message, boolean isIndeterminate, int max, int progress, boolean isCancelable, DialogInterface.OnCancelListener cancelListener) {
		// Dismisses the previous progress dialog before the static reference is replaced.
		hideProgress(activity);
		
		// Constructs the progress dialog
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(isIndeterminate);
		progressDialog.setCancelable(isCancelable);
		
		// Set the determinate progress bar settings
		if (!isIndeterminate) {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(max);
			progressDialog.setProgress(progress);
		}
		
		if (isCancelable) {
			progressDialog.setOnCancelListener(cancelListener);
		}
		
		// Posted the same way as in showAlert, so show() may run after this method returns.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.show();
			}
		});
		
		return progressDialog;
	}
	
	/**
	 * Hides the shown progress dialog if it is displayed.
	 */
	public static void hideProgress(Activity activity) {
		if (activity != null && progressDialog != null && progressDialog.isShowing()) {
			final ProgressDialog dialog = progressDialog;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			});
		}
	}
	
}
