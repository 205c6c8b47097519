/*
 * Uploads an image file for a shift to the UploadShiftResource endpoint and maps the JSON reply to
 * SUCCESS or ERROR. The shift id goes into the query string along with type=photo, and getFile
 * builds the file to send from the given image path. Only a reply whose status equals ok, ignoring
 * case, counts as SUCCESS. Null replies, other statuses and missing keys all give ERROR, and the
 * handler receives one code per response.
 */
package com.tordavan.wsdm.client.net;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.tordavan.wsdm.client.persist.SettingsManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageTask extends JsonTask
{
	public enum UploadImageTaskResponseCode
	{
		ERROR, SUCCESS
	}

	public interface ImageUploadTaskHandler
	{
		void prepareRequest();

		void handleResponse(UploadImageTaskResponseCode response);
	}

	private Webservice webservice;
	private ImageUploadTaskHandler responseHandler;
	private String imageName;
	/**
	 * Appended to the URL as its decimal value, so 42 gives ?shiftId=42&type=photo.
	 */
	private long calculatedShiftSessionId;

	public UploadImageTask(Context context, Webservice webservice, SettingsManager settingsManager, long calculatedShiftSessionId, String imageName, ImageUploadTaskHandler responseHandler)
	{
		super(context, settingsManager);
		this.webservice = webservice;
		this.calculatedShiftSessionId = calculatedShiftSessionId;
		this.imageName = imageName;
		this.responseHandler = responseHandler;
	}

	@Override
	public String getName()
	{
		return "UploadImage";
	}

	@Override
	public String getEndpoint()
	{
		return webservice.getWebserviceUrl() + "/UploadShiftResource.html?shiftId=" + calculatedShiftSessionId
				+ "&type=photo";
	}

	@Override
	protected void prepareForJSONRequest()
	{
		responseHandler.prepareRequest();
	}

	@Override
	protected void handleJSONResponse(JSONObject jsonResponse)
	{
		// Stays ERROR unless the status check below succeeds.
		UploadImageTaskResponseCode responseCode = UploadImageTaskResponseCode.ERROR;
		if (jsonResponse != null)
		{
			try
			{
				String status = jsonResponse.getString("status");
				Log.i(Webservice.class.getName(), "status: " + status);
				if (status.equalsIgnoreCase("ok"))
				{
					responseCode = UploadImageTaskResponseCode.SUCCESS;
				}
				else
				{
					// A missing errorMessage makes getString throw, and the catch below logs it.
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
		// Touches the app's pictures directory; the image path itself is used as given
		getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// A relative imageName resolves against the process working directory, not the pictures
		// directory, so callers pass a full path.
		return new File(imageName);
	}
}
