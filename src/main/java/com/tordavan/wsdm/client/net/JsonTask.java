/*
 * Base for webservice tasks whose reply is a JSON object. It buffers the response in memory,
 * parses it and hands the result to the subclass hooks prepareForJSONRequest and
 * handleJSONResponse. Credentials are fixed at construction, either given explicitly or read once
 * from the settings, so later changes to the settings do not affect an existing task. Request
 * parameters combine those credentials with the device id from the settings and the app version
 * from the context.
 */
package com.tordavan.wsdm.client.net;

import android.content.Context;
import android.util.Log;

import com.tordavan.wsdm.client.persist.SettingsManager;
import com.tordavan.wsdm.client.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonTask implements Webservice.Task
{
	private SettingsManager settingsManager;

	private String username;

	private String password;

	private Context context;

	protected JsonTask(Context context, SettingsManager settingsManager, String username, String password)
	{
		this.context = context;
		this.settingsManager = settingsManager;
		this.username = username;
		this.password = password;
	}

	/**
	 * Reads the username and password once, here, so the settings manager must be non-null at this
	 * point.
	 */
	protected JsonTask(Context context, SettingsManager settingsManager)
	{
		this.context = context;
		this.settingsManager = settingsManager;
		this.username = settingsManager.getUsername();
		this.password = settingsManager.getPassword();
	}

	/** @see Webservice.Task#getDestination()*/
	public OutputStream getDestination()
	{
		// Returns a fresh buffer on each call. The handler below casts the stream back to
		// ByteArrayOutputStream, so the two must stay in step or a ClassCastException follows.
		return new ByteArrayOutputStream();
	}

	/** @see Webservice.Task#getRequestParams()*/
	public Map<String, String> getRequestParams()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceId", settingsManager.getDeviceId());
		params.put("username", username);
		params.put("password", Utils.encode(password));
		params.put("protocolVersion", "32");
		params.put("appVersion", Utils.getAppVersion(context));
		params.put("appStream", "Android");
		params.put("debug", "true");

		return params;
	}

	/** @see Webservice.Task#getHandler()*/
	public Webservice.Handler getHandler()
	{
		return new Webservice.Handler()
				{
					public void prepareForRequest()
					{
						prepareForJSONRequest();
					}

					public void handleResponse(OutputStream responseStream)
					{
						JSONObject jsonResponse = null;
						try
						{
							// The bytes are decoded with the platform default charset; a failed request gives null.
							jsonResponse = responseStream == null ? null : new JSONObject(new String(((ByteArrayOutputStream)responseStream).toByteArray()));
						}
						catch (JSONException e)
						{
							// A parse error leaves jsonResponse null, so subclasses see the same
							// null as they would for a failed request and must handle it.
							Log.e(getClass().getSimpleName(), "Failed to parse JSON response.", e);
						}
						// Runs in every case, including null, so each subclass hook always gets a
						// chance to report a result.
						handleJSONResponse(jsonResponse);
					}
				};
	}

	/** @see Webservice.Task#getFile()*/
	public File getFile()
	{
		return null;
	}

	protected abstract void prepareForJSONRequest();

	protected abstract void handleJSONResponse(JSONObject jsonResponse);

	public SettingsManager getSettingsManager()
	{
		return settingsManager;
	}

	/**
	 * Replacing the settings manager changes the device id sent later, but not the credentials
	 * already captured.
	 */
	public void setSettingsManager(SettingsManager settingsManager)
	{
		this.settingsManager = settingsManager;
	}

	public Context getContext()
	{
		return context;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}
}
