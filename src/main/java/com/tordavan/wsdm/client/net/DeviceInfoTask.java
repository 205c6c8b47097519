/*
 * Builds a synchronous JSON request to the DeviceInfo endpoint of the configured webservice and
 * relays each stage to a caller-supplied handler. Credentials and device id come from the settings
 * through the JsonTask base constructor. On a reply it logs the JSON, signals handlePreResponse,
 * hands the object to Webservice.parseData and passes that boolean on as the reboot flag.
 */
package com.tordavan.wsdm.client.net;

import android.content.Context;
import android.util.Log;

import com.tordavan.wsdm.client.persist.SettingsManager;

import org.json.JSONObject;

public class DeviceInfoTask extends JsonTask
{
    private DeviceInfoTaskResponseHandler responseHandler;

    private Webservice webservice;

    public interface DeviceInfoTaskResponseHandler
    {
        void prepareRequest();

        void handlePreResponse();

        void handleResponse(boolean reboot);
    }

    public DeviceInfoTask(Context context, Webservice webservice, SettingsManager settingsManager, DeviceInfoTaskResponseHandler responseHandler)
    {
        super(context, settingsManager);
        this.webservice = webservice;
        this.responseHandler = responseHandler;
    }

    @Override
    public String getName()
    {
        return "Device Info";
    }

    @Override
    public String getEndpoint()
    {
        return webservice.getWebserviceUrl() + "/DeviceInfo.html?format=json";
    }

    @Override
    protected void prepareForJSONRequest()
    {
        responseHandler.prepareRequest();
    }

    @Override
    protected void handleJSONResponse(JSONObject jsonResponse)
    {
        Log.v(getClass().getSimpleName(), "DeviceInfo response: " + jsonResponse);
        responseHandler.handlePreResponse();
        // jsonResponse is null here when the request failed or the body was not valid JSON,
        // because JsonTask forwards null in both cases. The boolean from parseData is passed on
        // unchanged.
        boolean reboot = webservice.parseData(jsonResponse);
        responseHandler.handleResponse(reboot);
    }

    @Override
    public boolean isSynchronous()
    {
        return true;
    }
}
