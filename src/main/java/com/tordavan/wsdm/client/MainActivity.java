/*
 * Collects the server connection settings and forwards the user past this screen once they exist.
 * onCreate prefills the device id, server URL and port from the cache. If all three are present,
 * it posts a 3 ms delayed jump and then finishes itself: to the shift screens when a username and
 * password are also cached, and to LoginActivity otherwise. If any setting is missing, the screen
 * stays until onSave stores valid values and opens the login screen.
 */
package com.tordavan.wsdm.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.tordavan.android.ui.Dialogs;
import com.tordavan.wsdm.client.model.ShiftSession;

public class MainActivity extends WSDMClientActivity
{
    private EditText deviceId;
    private EditText serverUrl;
    private EditText serverPort;
    private Switch isLiveSyncSwitch;

    /**
     * Filled by startShiftActivity from the database just before it chooses the next screen.
     */
    private ShiftSession openShift;

    /**
     * Both overrides return false, so sync and end-shift are reported as unavailable on this setup
     * screen.
     */
    @Override
    protected boolean isSyncAvailable()
    {
        return false;
    }

    @Override
    protected boolean isEndShiftAvailable()
    {
        return false;
    }

    @Override
    protected void onCreateWSDMClientActivity(Bundle savedInstanceState)
    {
        // Set the current view
        setContentView(R.layout.activity_main);

        // Grab a reference to the edit text views and button view and adjust
        // their settings.
        deviceId = (EditText)findViewById(R.id.main_edit_device_id);
        serverUrl = (EditText)findViewById(R.id.main_edit_server_url);
        serverPort = (EditText)findViewById(R.id.main_edit_server_port);
        // The live sync switch is not prefilled from the cache here, so it shows the state the
        // layout gives it.
        isLiveSyncSwitch = (Switch)findViewById(R.id.main_switch_live_sync);

        //Retrieve the Server Information from the Cache and do auto-go to next screen if cache is non-empty
        String tdev = getCache().getDeviceId();
        String turl = getCache().getServerUrl();
        String tpor = getCache().getServerPort();
        deviceId.setText(tdev);
        serverUrl.setText(turl);
        serverPort.setText(tpor);
        Log.d("My Trace","tdev = "+ tdev);

        String tuser = getCache().getUsername();
        String tpass = getCache().getPassword();

        Log.d("My Trace A","tdev/turl/tpor = " +tdev+","+turl+","+tpor);

        // Example: device "A1" with a URL and port set but no password cached leads to Login,
        // while an empty port keeps this screen open.
        if (!TextUtils.isEmpty(tdev) && !TextUtils.isEmpty(turl) &&
                !TextUtils.isEmpty(tpor))
        {
            Log.d("My Trace B","tuser = "+tuser);
        if (!TextUtils.isEmpty(tuser) && !TextUtils.isEmpty(tpass))
        {
            Log.d("My Trace C","trying to go to start shift or other");
            // Posting with a delay lets onCreate return before this activity starts another one
            // and finishes.
            Handler handler = new Handler();
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    startShiftActivity();
                    Log.d("My Trace C1","in runnable");
                    MainActivity.this.finish();
                }
            };
            handler.postDelayed(runnable,3);
        }
            else {
            Log.d("My Trace D", "trying to go to Login");
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    startLoginActivity();
                    Log.d("My Trace D1", "in runnable");
                    MainActivity.this.finish();
                }
            };
            handler.postDelayed(runnable, 3);

        }
        }
        else{
            Log.d("My Trace E","no movement");
        }

    }



    /**
     * Only the device id, URL and port are required; the switch state is saved as it is.
     */
    public void onSave(View view)
    {
        // Save the field contents
        if (TextUtils.isEmpty(deviceId.getText()) || TextUtils.isEmpty(serverUrl.getText()) ||
                TextUtils.isEmpty(serverPort.getText()))
        {
            Dialogs.showAlert(this, "Error", "Invalid server field(s).");
        }
        else
        {
            // Save fields to Preferences
            getCache().setDeviceId(deviceId.getText().toString());
            getCache().setServerUrl(serverUrl.getText().toString());
            getCache().setServerPort(serverPort.getText().toString());
            getCache().setLiveSync(isLiveSyncSwitch.isChecked());
            // Start the login activity
            startLoginActivity();
        }
    }

    /**
     * CLEAR_TOP removes any activities stacked above an existing LoginActivity in this task,
     * instead of adding another copy on top.
     */
    private void startLoginActivity()
    {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    /**
     * Unlike the LoginActivity version, this queries the open shift itself, because nothing else
     * on this screen loads it.
     */
    private void startShiftActivity() {
        // Grab a reference the open shift session
        openShift = getDatabase().getShiftSessionManager().getOpenShift();
        if (openShift != null) {
            // We've got an open shift, continue where we left off
            Intent intent = new Intent(this, LoadingActivity.class);
            intent.putExtra("shiftId", openShift.getId());
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ShiftStartActivity.class);
            startActivity(intent);
        }
    }
}
