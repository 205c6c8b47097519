/*
 * Retrieves the transaction schedule as a synchronous JSON task and passes the reply to
 * Webservice.parseData, reporting the boolean to the handler as hasUpdate. The calls follow the
 * same order as the service-loading task: prepareRequest, then handlePreResponse, a 250 ms pause,
 * parsing and handleResponse.
 */
package com.tordavan.wsdm.client.net;

import android.content.Context;
import android.util.Log;

import com.tordavan.wsdm.client.persist.SettingsManager;

import org.json.JSONObject;

public class ScheduleTask extends JsonTask
{
    private ScheduleTaskResponseHandler responseHandler;

    private Webservice webservice;

    public interface ScheduleTaskResponseHandler
    {
        void prepareRequest();

        void handlePreResponse();

        void handleResponse(boolean hasUpdate);
    }

    /**
     * The settings come before the webservice in this constructor, unlike the sibling tasks.
     */
    public ScheduleTask(Context context, SettingsManager settingsManager, Webservice webservice, ScheduleTaskResponseHandler responseHandler)
    {
        super(context, settingsManager);
        this.responseHandler = responseHandler;
        this.webservice = webservice;
    }

    @Override
    protected void prepareForJSONRequest()
    {
        responseHandler.prepareRequest();
    }

    @Override
    protected void handleJSONResponse(JSONObject jsonResponse)
    {
        Log.v(getClass().getSimpleName(), "Schedule response: " + jsonResponse);
        responseHandler.handlePreResponse();
        try
        {
            Thread.sleep(250);
        }
        catch (InterruptedException e)
        {}
        // jsonResponse is null when the request or the JSON parsing failed, and it is passed on as
        // is.
        boolean hasUpdate = webservice.parseData(jsonResponse);
        responseHandler.handleResponse(hasUpdate);
    }

    @Override
    public String getName()
    {
        return "Schedule";
    }

    @Override
    public String getEndpoint()
    {
        return webservice.getWebserviceUrl() + "/schedule/TransactionSchedule.html?format=json";
    }

    @Override
    public boolean isSynchronous()
    {
        return true;
    }
}
