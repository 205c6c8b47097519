package com.tordavan.android.net;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Provides network functionality.
 * 
 */
public class NetworkUtils {
	/**
	 * @param context The activity context.
	 * 
	 * @return true, if connected; false, otherwise.
	 */
	public static boolean isConnected(Context context) {
		boolean result;
		
		result = false;
		
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when there is no default network, which counts as
	    // disconnected.
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo!= null && netInfo.isConnected()) {
	        result = true;
	    }
	    
	    return result;
	}
	
	/**
	 * Downloads an image file asynchronously.
	 * 
	 * @param source The image to download.
	 * @param imageView The ImageView that will display the image.
	 */
	public static void downloadImage(ImageView imageView, String source) {
	    // No completion handler; the image is only shown in the view.
	    downloadImage(source, imageView, null);
	}
	
	/**
     * Downloads an image file asynchronously.
     * 
     * @param source The image to download.
     * @param imageView The ImageView to display the downloaded image.
     * @param completionHandler Will handle the download and return the operation result.
     */
    public static void downloadImage(final String source, final ImageView imageView, final NetworkOperationCompletionHandler<Drawable> completionHandler) {
        // doInBackground runs on a worker thread and onPostExecute on the UI thread, so the
        // ImageView is touched only there. execute() has to be called from the main thread.
        new AsyncTask<ImageView, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(ImageView... params) {
                Drawable result;
                URL url;
                
                result = null;
                try {
                    url = new URL(source);
                    // On an IOException the result stays null, so the view is cleared and the
                    // handler receives null.
                    InputStream stream = (InputStream) url.getContent();
                    try {
                        result = Drawable.createFromStream(stream, "");
                    }
                    finally {
                        stream.close();
                    }
                }
                catch (IOException e) {
                    Log.e(NetworkUtils.class.getName(), "Failed to download image source", e);
                }
                
                return result;
            }
            @Override
            protected void onPostExecute (Drawable result) {
                if (imageView != null) {
                    imageView.setImageDrawable(result);
                }
                if (completionHandler != null) {
                    completionHandler.handleNetworkOperationCompletion(result);
                }
            }
        }.execute();
    }
    
    /**
     * Callback for network operation handling.
     * 
     */
    public static interface NetworkOperationCompletionHandler<T> {
        public void handleNetworkOperationCompletion(T result);
    }
}
