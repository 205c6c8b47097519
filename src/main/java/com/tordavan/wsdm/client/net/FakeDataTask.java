/*
 * Requests the FakeData endpoint as a synchronous JSON task, but always feeds a fixed sample into
 * Webservice.parseData instead of the server's reply. The sample holds a TimeCard table with one
 * added row and empty delete and update lists, so the parsing path runs on known data. The boolean
 * from parseData reaches the handler as hasDataUpdate.
 */
package com.tordavan.wsdm.client.net;

import android.content.Context;
import android.util.Log;

import com.tordavan.wsdm.client.persist.SettingsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FakeDataTask extends JsonTask
{
    private FakeDataTaskResponseHandler responseHandler;

    private Webservice webservice;

    public interface FakeDataTaskResponseHandler
    {
        void prepareForRequest();

        void handleResponse(boolean hasDataUpdate);
    }

    public FakeDataTask(Context context, Webservice webservice, SettingsManager settingsManager, FakeDataTaskResponseHandler responseHandler)
    {
        super(context, settingsManager);
        this.webservice = webservice;
        this.responseHandler = responseHandler;
    }

    @Override
    public String getName()
    {
        return "Fake Data";
    }

    @Override
    public String getEndpoint()
    {
        return webservice.getWebserviceUrl() + "/FakeData.html?format=json";
    }

    @Override
    protected void prepareForJSONRequest()
    {
        // Only the request-preparation callback runs here; there is no pre-response callback in
        // this task's handler interface.
        responseHandler.prepareForRequest();
    }

    @Override
    protected void handleJSONResponse(JSONObject jsonResponse)
    {
        try
        {
            // The server response is replaced by fixed sample data
            // @formatter:off
			jsonResponse = new JSONObject("{\"datatables\":[" +
				"{\"tablename\":\"TimeCard\"," +
				"\"add\":[{" +
					"\"EmployeeID\":\"12345\"," +
					"\"Hourly\":true," +
					"\"Comments\":\"Sample Comment\"," +
					"\"IncentiveWeight\":1" +
				"}]," +
				"\"delete\":[]," +
				"\"update\":[]}]}");
			// @formatter:on
        }
        catch (JSONException e)
        {
            // The literal is constant, so this branch runs only if its text stops being valid
            // JSON. jsonResponse then keeps the object built from the server reply, which may
            // itself be null.
            Log.e(getClass().getSimpleName(), "Malformed data");
        }
        Log.v(getClass().getSimpleName(), "FakeData response: " + jsonResponse);
        boolean result = webservice.parseData(jsonResponse);
        responseHandler.handleResponse(result);
    }

    @Override
    public boolean isSynchronous()
    {
        return true;
    }
}
