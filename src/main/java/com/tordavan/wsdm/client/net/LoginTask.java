/*
 * Sends a login request to the LoginJSON endpoint and turns the JSON reply into one of three
 * result codes for the caller. Credentials are either passed in, for a fresh login, or taken from
 * the saved settings. A reply counts as SUCCESS only when status is ok and data.updateStage is
 * "0", and as REQUIRE_UPDATE when updateStage is "4". Every other outcome, including null or
 * malformed replies, stays ERROR, and the handler gets one code per response.
 */
package com.tordavan.wsdm.client.net;

import android.content.Context;
import android.util.Log;

import com.tordavan.wsdm.client.persist.SettingsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends JsonTask
{
    public static final String APK_FILENAME = "wsdm.apk";

    public enum LoginTaskResponseCode
    {
        ERROR, SUCCESS, REQUIRE_UPDATE
    }

    public interface LoginTaskResponseHandler
    {
        void prepareRequest();

        void handleResponse(LoginTaskResponseCode response);
    }

    private Webservice webservice;

    private LoginTaskResponseHandler responseHandler;

    /**
     * Sends the given username and password instead of the stored ones; the device id still comes
     * from the settings.
     */
    public LoginTask(Context context, Webservice webservice, String username, String password, SettingsManager settingsManager, LoginTaskResponseHandler responseHandler)
    {
        super(context, settingsManager, username, password);
        this.webservice = webservice;
        this.responseHandler = responseHandler;
    }

    public LoginTask(Context context, Webservice webservice, SettingsManager settingsManager, LoginTaskResponseHandler responseHandler)
    {
        super(context, settingsManager);
        this.webservice = webservice;
        this.responseHandler = responseHandler;
    }

    @Override
    public String getName()
    {
        return "Login";
    }

    @Override
    public String getEndpoint()
    {
        return webservice.getWebserviceUrl() + "/LoginJSON.html";
    }

    @Override
    protected void prepareForJSONRequest()
    {
        responseHandler.prepareRequest();
    }

    @Override
    protected void handleJSONResponse(JSONObject jsonResponse)
    {
        // Starts as ERROR, so any exit through a missing key or an exception reports failure.
        LoginTaskResponseCode responseCode = LoginTaskResponseCode.ERROR;
        if (jsonResponse != null)
        {
            try
            {
                // getString throws if status is absent; the outer catch handles that and ERROR is
                // kept.
                String status = jsonResponse.getString("status");
                Log.i(Webservice.class.getName(), "status: " + status);
                if (status.equalsIgnoreCase("ok"))
                {
                    String updateStage = null;
                    try
                    {
                        updateStage = jsonResponse.getJSONObject("data").getString("updateStage");
                        // For example, status ok with updateStage "4" gives REQUIRE_UPDATE, while
                        // updateStage "2" falls to default and stays ERROR.
                        switch (updateStage)
                        {
                        case "0":
                            responseCode = LoginTaskResponseCode.SUCCESS;
                            break;
                        case "4":
                            responseCode = LoginTaskResponseCode.REQUIRE_UPDATE;
                            break;
                        default:
                            break;
                        }
                    }
                    catch (JSONException ex)
                    {
                        // A missing data object or updateStage key is logged here and does not
                        // reach the outer catch.
                        Log.e(getClass().getSimpleName(), "Failed to parse JSON response.", ex);
                    }
                }
                else
                {
                    // If errorMessage is also missing, getString throws and the outer catch logs
                    // that instead.
                    Log.e(getClass().getName(), "Invalid response: " + jsonResponse.getString("errorMessage"));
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
}
