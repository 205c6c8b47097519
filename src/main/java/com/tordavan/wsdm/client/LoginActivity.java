/*
 * Signs a worker in and sends them either back into an open shift or on to start a new one.
 * onCreate fills the fields from the cache. When both a username and a password are cached, it
 * jumps ahead without user input. onResume looks up any open shift in the local database and shows
 * it on a continue button. Both buttons run onLogin, which accepts credentials in this order: an
 * exact match with the cached pair, then a local employee whose stored password equals the encoded
 * entry, and only then a webservice login script that may also queue first-run downloads or an app
 * update. The openShift field, set in onResume, decides where startShiftActivity goes.
 */
package com.tordavan.wsdm.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tordavan.android.ui.Dialogs;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.net.FileDownloadTask;
import com.tordavan.wsdm.client.net.LoginTask;
import com.tordavan.wsdm.client.net.Webservice;
import com.tordavan.wsdm.client.util.MyDialogs;
import com.tordavan.wsdm.client.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginActivity extends WSDMClientActivity
{
    /**
     * Formats the open shift's creation time on the continue button as month/day/year, followed by
     * 12-hour time with an AM/PM marker.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy h:mm a");

    private EditText usernameField;
    private EditText passwordField;
    private View     currentShiftView;
    private Button   currentShiftButton;
    private Button   loginButton;

    /**
     * Open shift found by the last onResume, or null. startShiftActivity reads this field to
     * choose the next screen, so it must be loaded before any login succeeds.
     */
    private ShiftSession openShift;
    private Date         sessionDate;

    /**
     * Supervisor shown on the continue button: the shift's own, or else the employee matching the
     * cached username.
     */
    private Employee supervisor;

    /**
     * Both overrides return false, so this screen reports that syncing and ending a shift are
     * unavailable here.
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

        // Turn on sync status for every screen after Login screen
        updateSyncStatus(true);

        // Set the current view
        setContentView(R.layout.activity_login);

        // Grab a reference to the edit text views and button view and adjust
        // their settings.
        usernameField = (EditText)findViewById(R.id.login_edit_username);
        passwordField = (EditText)findViewById(R.id.login_edit_password);
        currentShiftView = (View)findViewById(R.id.current_shift);
        currentShiftButton = (Button)findViewById(R.id.continue_open_shift);
        loginButton = (Button) findViewById(R.id.button_login);

        // The button is re-enabled here and in onResume because onLogin disables it at the start
        // of every attempt.
        loginButton.setEnabled(true);

        // The no-suggestions flag stops the keyboard from offering completions for these fields,
        // and the password variation masks the typed characters.
        usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);



        //Retrieve the Username and Password from the Cache and do auto-login if cache is non-empty
        String tuser = getCache().getUsername();
        // Prefilling both fields means that pressing Login with unchanged text matches the cached
        // pair in onLogin and skips the network.
        String tpass = getCache().getPassword();
        usernameField.setText(tuser);
        passwordField.setText(tpass);

        Log.d("MyLoginTrace R","tuser = " + tuser);

        // Auto-login needs both values; with only a username cached, the screen waits for the
        // user.
        if (!TextUtils.isEmpty(tuser) && !TextUtils.isEmpty(tpass))

        {
            Log.d("MyLoginTrace S","trying to go to start shift or other");
            // A Handler created on the UI thread posts to the main looper. Deferring the jump by 3
            // ms lets onCreate return and, in the normal launch sequence, lets onResume set
            // openShift before startShiftActivity reads it.
            Handler handler = new Handler();
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    startShiftActivity();
                    Log.d("MyLoginTrace S1","in runnable");
                    // Finishing removes the login screen from the back stack, so pressing Back on
                    // the next screen does not land here.
                    LoginActivity.this.finish();
                }
            };
            handler.postDelayed(runnable,3);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Restores the button after returning from a screen opened by onLogin, since the
        // successful paths leave it disabled.
        loginButton.setEnabled(true);

        // Hide progress dialog
        MyDialogs.hideProgress(this);

        // Check if we have a session we can continue
        openShift = getOpenShift();

        Log.d("MyLoginTrace A","");

        // openShift is reassigned on every resume, so a shift closed elsewhere sends the next
        // login to ShiftStartActivity. This method only ever makes the continue view visible; it
        // never hides it.
        if (openShift != null)
        {
            currentShiftView.setVisibility(View.VISIBLE);
            sessionDate = openShift.getDateCreated();
            supervisor = openShift.getSupervisor();
            // Placeholder used when no supervisor can be resolved; for example, a shift named
            // "Day" shows "Day - -" above its date line.
            String tsup = "-";

            if (supervisor == null)
            {
                // get the username, search for the supervisor, and initialize the field
                supervisor = getDatabase().getEmployeeManager().getEmployee(getCache().getUsername());
            }
            if (supervisor != null)
            {
                tsup = supervisor.getDisplayName();
            }
            // Two-line label: the shift name and supervisor, then the creation time formatted with
            // DATE_FORMAT.
            currentShiftButton.setText(openShift.getShiftName() + " - " + tsup + "\n" + DATE_FORMAT.format(sessionDate));
        }
    }

    /**
     * Handler for the login button. The continue-shift button goes through the same onLogin path.
     */
    public void onLoginPressed(View view)
    {
        onLogin(view, true);
    }

    /**
     * Tries three checks in order and stops at the first that passes. Every early return leaves
     * loginButton disabled until onResume runs again.
     */
    private void onLogin(View view, boolean loginButtonPressed)
    {
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        // Disabled for the whole attempt so a second login cannot start alongside it. Within this
        // method, only the empty-field path and the ERROR response turn it back on.
        loginButton.setEnabled(false);

        Log.d("MyLoginTrace B","username="+username);

        String cachedUsername = getCache().getUsername();
        String cachedPassword = getCache().getPassword();
        // The cached check applies only when a full pair is cached; an empty cache falls through
        // to the local database.
        if (!TextUtils.isEmpty(cachedUsername) && !TextUtils.isEmpty(cachedPassword)) {

            Log.d("MyLoginTrace C","cachedUsername="+cachedUsername);
            // Example: the cache holds "ann"/"pw1" and the user submits the prefilled fields
            // unchanged, so this matches and no database or network work happens.
            if (username.contentEquals(cachedUsername) && password.contentEquals(cachedPassword)) {

                Log.d("MyLoginTrace D","");
                startShiftActivity();
                return;
            }
        }


        // Offline fallback: an employee record stored earlier can authenticate without the server.
        Employee storedEmployee = getDatabase().getEmployeeManager().getEmployee(username);
        if (storedEmployee != null) {
            String storedPassword = storedEmployee.getPassword();
            // An empty stored password never matches, which sends such users to the webservice. On
            // a match the pair is cached, so the next login takes the faster cached path above.
            if (!storedPassword.isEmpty() && Utils.encodePassword(password).equals(storedPassword)) {
                getCache().setUsername(username);
                getCache().setPassword(password);
                startShiftActivity();
                return;
            }
        }
        Log.d("MyLoginTrace E","");


        // Reached only when neither local check passed. Empty fields are rejected here, before any
        // network call.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
        {
            Dialogs.showAlert(this, "Error", "Username and password are required.");
            loginButton.setEnabled(true);
        }
        else
        {
            // Script that runs the login task. The response handler below appends further tasks to
            // this same script.
            Webservice.Script script = new Webservice.Script(this);

            // First task to be run, log in
            LoginTask loginTask = new LoginTask(this, getWebservice(), username, password, getCache(),
                    new LoginTask.LoginTaskResponseHandler() {
                        @Override
                        public void prepareRequest() {
                            // The progress dialog opened here is changed or hidden by each
                            // response branch.
                            MyDialogs.showProgress(LoginActivity.this, "Logging in...");
                        }

                        @Override
                        public void handleResponse(LoginTask.LoginTaskResponseCode responseCode) {
                            switch (responseCode) {
                                case SUCCESS:
                                    // Caching only after the server accepts the login means a
                                    // failed attempt never replaces the stored pair.
                                    getCache().setUsername(username);
                                    getCache().setPassword(password);
                                    // When the needsSync preference key is absent, the branch
                                    // below is skipped and the initial downloads are queued
                                    // instead. When the key is present, the shift screens open,
                                    // possibly after a sync prompt.
                                    if (getCache().getPrefs().contains("needsSync")) {
                                        if (getCache().isSyncNeeded()) {
                                            // Needs a sync, ask user if they want to sync now
                                            MyDialogs.hideProgress(LoginActivity.this);
                                            // "Yes" runs a full sync and clears the flag. "No"
                                            // goes straight to the shift screens and leaves the
                                            // flag set, so the question comes back at the next
                                            // server login.
                                            MyDialogs.showAlert(LoginActivity.this, "Attention", "You have data that has not been synced. Would you like to sync now?", false,
                                                    null, "Yes", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            performFullSync();
                                                            getCache().setSyncNeeded(false);
                                                        }
                                                    }, "No", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            startShiftActivity();
                                                        }
                                                    }, null, null, null, null);
                                            break;
                                        } else {
                                            // No sync needed
                                            startShiftActivity();
                                            break;
                                        }
                                    }

                                    // Notify user that initial data download is being performed
                                    MyDialogs.changeProgress(LoginActivity.this, "Preparing Downloads");
                                    // The device info, services and logo tasks are appended to the
                                    // script that ran the login task.
                                    addDeviceInfoTask(script);
                                    addLoadServicesTask(script);
                                    addDownloadLogoTask(script);
                                    // END First download Task
                                    break;
                                case REQUIRE_UPDATE:
                                    // The pair is cached even when an update is required, so the
                                    // cached-pair check in onLogin accepts it next time.
                                    getCache().setUsername(username);
                                    getCache().setPassword(password);
                                    MyDialogs.changeProgress(LoginActivity.this, "Obtaining Update Info");
                                    // Download the new version of the app
                                    FileDownloadTask fileDownloadTask = new FileDownloadTask(LoginActivity.this,
                                            getWebservice().getWebserviceUrl() + "/Update.html",
                                            getExternalFilesDir(null).getPath()
                                                    + "/" + LoginTask.APK_FILENAME, getCache(),
                                            new FileDownloadTask.FileDownloadTaskResponseHandler() {
                                                @Override
                                                public void prepareRequest() {
                                                    MyDialogs.changeProgress(LoginActivity.this, "Downloading new version...");
                                                }

                                                @Override
                                                public void handleResponse(boolean successful) {
                                                    MyDialogs.hideProgress(LoginActivity.this);
                                                    // On failure the method returns before the installer
                                                    // is called, and the user is asked to try again.
                                                    if (!successful) {
                                                        Log.e(getClass().getSimpleName(), "Failed to download new apk.");
                                                        Dialogs.showAlert(LoginActivity.this, "Error", "Could not download update. Please try again.");
                                                        return;
                                                    }
                                                    Log.d(Webservice.class.getName(), "Downloaded new apk.");
                                                    Utils.installUpdatedApk(
                                                            LoginActivity.this,
                                                            LoginTask.APK_FILENAME,
                                                            getCache());
                                                    Log.d(getClass().getSimpleName(), "Upgrade app successful.");
                                                }
                                            });
                                    script.addTask(fileDownloadTask);
                                    // END Upgrade Task
                                    break;
                                // Among the response branches, only this one re-enables the
                                // button, which lets the user retry after a failed login.
                                case ERROR:
                                    Log.e(getClass().getSimpleName(), "Failed to log in.");
                                    MyDialogs.hideProgress(LoginActivity.this);
                                    Dialogs.showAlert(LoginActivity.this, "Error", "Could not log in. Please try again.");
                                    loginButton.setEnabled(true);
                                    break;
                            }
                        }
                    });
            script.addTask(loginTask);

            // Begin the script
            script.begin();
        }
        Log.d("MyLoginTrace Z","");

    }

    /**
     * Continue-shift button. It runs the same credential checks, and because onResume has set
     * openShift, a successful login resumes that shift.
     */
    public void onContinueOpenShift(View view)
    {
        onLogin(view, false);
    }

    /**
     * Returns null when the shift session manager reports no open shift.
     */
    private ShiftSession getOpenShift()
    {
        return getDatabase().getShiftSessionManager().getOpenShift();
    }

    /**
     * Uses the openShift field rather than a fresh query. When it is set, this resumes the shift
     * through LoadingActivity with the id in the "shiftId" extra; otherwise it opens
     * ShiftStartActivity.
     */
    private void startShiftActivity()
    {

        if (openShift != null)
        {
            // We've got an open shift, continue where we left off
            Intent intent = new Intent(this, LoadingActivity.class);
            intent.putExtra("shiftId", openShift.getId());
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(this, ShiftStartActivity.class);
            startActivity(intent);
        }
    }
}
