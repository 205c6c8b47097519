/*
 * Uploads a stored shift file as JSON and reduces the reply to SUCCESS or ERROR. The livesync flag
 * chooses both the endpoint and the folder the file is read from. True pairs the live endpoint
 * with openShifts, and false pairs the regular endpoint with completedShifts. shiftId names the
 * file and goes into the query string together with uniqueKey, and only a status of ok, ignoring
 * case, counts as SUCCESS.
 */
package com.tordavan.wsdm.client.net;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.tordavan.wsdm.client.persist.SettingsManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadShiftJSONTask extends JsonTask
{
	public enum ShiftUploadTaskResponseCode
	{
		ERROR, SUCCESS
	}

	public interface UploadShiftJSONTaskHandler
	{
		void prepareRequest();

		void handleResponse(ShiftUploadTaskResponseCode response);
	}

	/**
	 * Must be set the same way for both the endpoint and getFile, since both read this one flag.
	 */
	private boolean livesync;
	private Webservice webservice;
	private UploadShiftJSONTaskHandler responseHandler;
	private String shiftId;
	private String uniqueKey;

	public UploadShiftJSONTask(Context context, Webservice webservice, SettingsManager settingsManager, String shiftId,String uniqueKey, boolean livesync, UploadShiftJSONTaskHandler responseHandler)
	{
		super(context, settingsManager);
		this.webservice = webservice;
		this.shiftId = shiftId;
		this.uniqueKey = uniqueKey;
		this.livesync = livesync;
		this.responseHandler = responseHandler;
	}

	@Override
	public String getName()
	{
		return "UploadShiftJSON";
	}

	@Override
	public String getEndpoint()
	{
		String urlvar = "/UploadShiftJSON.html";
		if (livesync) urlvar = "/UploadLiveShiftJSON.html";
		
		// For example, livesync false, shiftId 7 and uniqueKey abc give the base URL followed by
		// /UploadShiftJSON.html?shiftId=7&uniqueKey=abc.
		return webservice.getWebserviceUrl() + urlvar + "?shiftId=" + shiftId+"&uniqueKey=" + uniqueKey;
	}

	@Override
	protected void prepareForJSONRequest()
	{
		responseHandler.prepareRequest();
	}

	@Override
	protected void handleJSONResponse(JSONObject jsonResponse)
	{
		// Stays ERROR for a null reply, a missing status or any status other than ok.
		ShiftUploadTaskResponseCode responseCode = ShiftUploadTaskResponseCode.ERROR;
		if (jsonResponse != null)
		{
			try
			{
				String status = jsonResponse.getString("status");
				Log.i(Webservice.class.getName(), "status: " + status);
				if (status.equalsIgnoreCase("ok"))
				{
					responseCode = ShiftUploadTaskResponseCode.SUCCESS;
				}
				else
				{
					Log.e(getClass().getName(), "Invalid response: "
							+ jsonResponse.getString("errorMessage"));
				}
			}
			catch (JSONException e)
			{
				Log.e(Webservice.class.getName(), "Failed to parse JSON response.", e);
			}
		}
		else
		{
			Log.e(Webservice.class.getName(), "No JSON response.");
		}

		responseHandler.handleResponse(responseCode);
	}

	@Override
	public boolean isSynchronous()
	{
		return true;
	}

	@Override
	public File getFile()
	{
		// The path is the external storage root plus the app's files folder. The file is named
		// after shiftId, so it must match the name used when the shift was saved.
		String path = Environment.getExternalStorageDirectory()
				+ "/Android/data/com.tordavan.wsdm.client/files/completedShifts";
		
		if (livesync)
		{
			path = Environment.getExternalStorageDirectory()
					+ "/Android/data/com.tordavan.wsdm.client/files/openShifts";
		}
		
		return new File(path, shiftId);
	}
}
