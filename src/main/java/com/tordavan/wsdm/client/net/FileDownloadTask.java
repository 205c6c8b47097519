/*
 * Describes a Webservice task that fetches a URL and writes the body into a file at a local path.
 * The caller supplies both the URL and the destination, and getEndpoint returns the URL unchanged.
 * It sends the same device, credential and app-version parameters as the JSON tasks. The handler
 * adapter reduces the result to a success flag, where a non-null stream counts as success.
 */
package com.tordavan.wsdm.client.net;

import android.content.Context;
import android.util.Log;

import com.tordavan.wsdm.client.persist.SettingsManager;
import com.tordavan.wsdm.client.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Task that downloads a file URL to a local path
 */
public class FileDownloadTask implements Webservice.Task
{
	private Context context;

	private SettingsManager settingsManager;

	private String destPath;

	private String url;

	private FileDownloadTaskResponseHandler responseHandler;

	public interface FileDownloadTaskResponseHandler
	{
		void prepareRequest();

		void handleResponse(boolean succeeded);
	}

	public FileDownloadTask(Context context, String url, String destPath, SettingsManager settingsManager, FileDownloadTaskResponseHandler responseHandler)
	{
		this.context = context;
		this.settingsManager = settingsManager;
		this.destPath = destPath;
		this.url = url;
		this.responseHandler = responseHandler;
	}

	/** @see Webservice.Task#getName()*/
	public String getName()
	{
		return "File Download";
	}

	/** @see Webservice.Task#getEndpoint()*/
	public String getEndpoint()
	{
		return url;
	}

	/** @see Webservice.Task#isSynchronous()*/
	public boolean isSynchronous()
	{
		return true;
	}

	/** @see Webservice.Task#getFile()*/
	public File getFile()
	{
		// No upload file is attached to this request.
		return null;
	}

	/** @see Webservice.Task#getDestination()*/
	public OutputStream getDestination()
	{
		OutputStream result = null;

		try
		{
			// FileOutputStream creates or truncates the file, and each call opens a new stream. If
			// the path cannot be opened, the error is logged and null is returned, so callers must
			// handle a null destination.
			result = new FileOutputStream(destPath);
		}
		catch (FileNotFoundException e)
		{
			Log.e(getClass().getSimpleName(), "Cannot write to file at path: " + destPath, e);
		}
		return result;
	}

	/** @see Webservice.Task#getRequestParams()*/
	public Map<String, String> getRequestParams()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("deviceId", settingsManager.getDeviceId());
		map.put("username", settingsManager.getUsername());
		// The password goes through Utils.encode before sending. The other values are sent as read
		// from the settings.
		map.put("password", Utils.encode(settingsManager.getPassword()));
		// These fixed values match those in JsonTask.getRequestParams, so both kinds of task
		// identify the client the same way.
		map.put("protocolVersion", "32");
		map.put("appVersion", Utils.getAppVersion(context));
		map.put("appStream", "Android");
		map.put("debug", "true");

		return map;
	}

	public Webservice.Handler getHandler()
	{
		return new Webservice.Handler()
				{
					public void prepareForRequest()
					{
						responseHandler.prepareRequest();
					}

					public void handleResponse(OutputStream responseBuilder)
					{
						// Only the nullness of the stream is checked. Its content, and whether it
						// was fully written, are not inspected here.
						responseHandler.handleResponse(responseBuilder != null);
					}
				};
	}

	public SettingsManager getSettingsManager()
	{
		return settingsManager;
	}

	public Context getContext()
	{
		return context;
	}

	public String getDestPath()
	{
		return destPath;
	}

	public String getUrl()
	{
		return url;
	}

	public FileDownloadTaskResponseHandler getResponseHandler()
	{
		return responseHandler;
	}
}
