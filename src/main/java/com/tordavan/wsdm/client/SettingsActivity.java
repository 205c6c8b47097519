/*
 * Edits the cached device id, server URL, port and live sync flag. onCreate loads all four values
 * from the cache into the fields. onSave requires the three text fields to be non-empty; it then
 * writes all four back, returns RESULT_CODE_SAVED and finishes, or else shows an error and stays
 * open.
 */
package com.tordavan.wsdm.client;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.tordavan.android.ui.Dialogs;

public class SettingsActivity extends WSDMClientActivity
{
    /**
     * The codes start at 1, so neither equals RESULT_CANCELED (0), which is what pressing Back
     * produces.
     */
    public static final int RESULT_CODE_SAVED = 1;
    public static final int RESULT_CODE_DONE = 2;

    private EditText deviceId;
    private EditText serverUrl;
    private EditText serverPort;
    private Switch isLiveSyncSwitch;

    /**
     * Both overrides return false, so sync and end-shift are reported as unavailable on this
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
        setContentView(R.layout.activity_settings);

        // Grab a reference to the edit text views and button view and adjust
        // their settings.
        deviceId = (EditText)findViewById(R.id.settings_edit_device_id);
        serverUrl = (EditText)findViewById(R.id.settings_edit_server_url);
        serverPort = (EditText)findViewById(R.id.settings_edit_server_port);
        isLiveSyncSwitch = (Switch)findViewById(R.id.settings_switch_live_sync);

        deviceId.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        serverUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The port uses plain text input rather than a number type, so any characters are accepted
        // and stored as a string.
        serverPort.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        deviceId.setText(getCache().getDeviceId());
        serverUrl.setText(getCache().getServerUrl());
        serverPort.setText(getCache().getServerPort());
        // The switch is restored from the cache, so saving keeps the previous live sync setting
        // unless the user changes it.
        isLiveSyncSwitch.setChecked(getCache().isLiveSync());
    }

    public void onSave(View view)
    {
        // Save the field contents
        if (TextUtils.isEmpty(deviceId.getText()) || TextUtils.isEmpty(serverUrl.getText())
                || TextUtils.isEmpty(serverPort.getText()))
        {
            // Example: a blank URL shows this alert and nothing is written, even if other fields
            // were changed.
            Dialogs.showAlert(this, "Error", "Invalid server field(s).");
        }
        else
        {
            // Save the network information
            getCache().setDeviceId(deviceId.getText().toString());
            getCache().setServerUrl(serverUrl.getText().toString());
            getCache().setServerPort(serverPort.getText().toString());
            getCache().setLiveSync(isLiveSyncSwitch.isChecked());
            // Return the settings were saved code.
            setResult(RESULT_CODE_SAVED);
            finish();
        }
    }

}
