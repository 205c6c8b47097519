/*
 * Fetches service data from the ServiceData endpoint as a synchronous JSON task and feeds the
 * reply into Webservice.parseData. The handler hears about the request three times: before it is
 * sent, again just before parsing via handlePreResponse, and finally with the boolean from
 * parseData.
 */
package com.tordavan.wsdm.client.net;

import android.content.Context;
import android.util.Log;

import com.tordavan.wsdm.client.persist.SettingsManager;

import org.json.JSONObject;

public class LoadServicesTask extends JsonTask
{
    private Webservice webservice;

    private LoadServicesResponseHandler responseHandler;

    public interface LoadServicesResponseHandler
    {
        void prepareRequest();

        void handlePreResponse();

        void handleResponse(boolean success);
    }

    public LoadServicesTask(Context context, Webservice webservice, SettingsManager settingsManager, LoadServicesResponseHandler responseHandler)
    {
        super(context, settingsManager);
        this.webservice = webservice;
        this.responseHandler = responseHandler;
    }

    @Override
    public String getName()
    {
        return "Load Services";
    }

    @Override
    public String getEndpoint()
    {
        return webservice.getWebserviceUrl() + "/ServiceData.html?format=json";
    }

    @Override
    public boolean isSynchronous()
    {
        return true;
    }

    @Override
    protected void prepareForJSONRequest()
    {
        responseHandler.prepareRequest();
    }

    @Override
    protected void handleJSONResponse(JSONObject jsonResponse)
    {
        Log.v(getClass().getSimpleName(), "LoadServices response: " + jsonResponse);
        responseHandler.handlePreResponse();
        try
        {
            // Pauses for 250 milliseconds between the pre-response callback and parsing. An
            // interrupt ends the pause early, and the thrown exception clears the thread's
            // interrupt flag.
            Thread.sleep(250);
        }
        catch (InterruptedException e)
        {}
        boolean result = webservice.parseData(jsonResponse);
        responseHandler.handleResponse(result);
    }
}
