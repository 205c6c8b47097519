/*
 * Serves as the abstract base activity for the client's screens. Its first onCreate sets up shared
 * static database, settings and webservice objects, creates the shift storage folders, sends the
 * user back to MainActivity when no server address is stored, and supplies the common options
 * menu. It also builds chains of network tasks on a Webservice.Script: a login whose success
 * queues device info, services and logo downloads. A successful services download queues one icon
 * download per service, and the last icon queues the schedule download, which opens
 * ShiftStartActivity. Upload helpers queue shift JSON and image uploads, delete the local file on
 * success, and record the outcome in a shared sync flag that tints the sync menu icon.
 */
package com.tordavan.wsdm.client;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.tordavan.android.ui.Dialogs;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.net.DeviceInfoTask;
import com.tordavan.wsdm.client.net.FileDownloadTask;
import com.tordavan.wsdm.client.net.LoadServicesTask;
import com.tordavan.wsdm.client.net.LoginTask;
import com.tordavan.wsdm.client.net.ScheduleTask;
import com.tordavan.wsdm.client.net.UploadImageTask;
import com.tordavan.wsdm.client.net.UploadShiftJSONTask;
import com.tordavan.wsdm.client.net.Webservice;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.persist.SettingsManager;
import com.tordavan.wsdm.client.util.MyDialogs;
import com.tordavan.wsdm.client.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Random;

/**
 * Subclasses must implement three hooks: onCreateWSDMClientActivity for their own setup, and
 * isEndShiftAvailable and isSyncAvailable, which decide whether those two items stay visible in
 * the options menu built here.
 */
public abstract class WSDMClientActivity extends AppCompatActivity {
    public static int WSDMClientActivityNop = 0;

    /**
     * One request code serves the help, printer selection and settings screens, so
     * onActivityResult cannot tell them apart; it shows the saved toast whenever the returned
     * result is SettingsActivity.RESULT_CODE_SAVED.
     */
    private static final int REQUEST_CODE_SETTINGS = 99;

    /**
     * The three shared objects are static, so every activity built on this class uses the same
     * instances. The first onCreate that finds a field null creates it, and the static getters
     * return null if they are called before any such onCreate has run.
     */
    private static Database database;
    private static SettingsManager settingsManager;
    private static Webservice webservice;
    private static List<String> filenamesUploaded;
    private static List<String> dataUploaded;
    /**
     * The shared outcome of the last sync-related task: true after a success and false after a
     * failure. It starts false, so the problem icon shows until some task reports success. In this
     * class it is read only while the options menu is being built.
     */
    private static boolean syncStatus;
    /**
     * Counts login responses since addLiveSyncLoginTask last reset it to zero; the live upload is
     * queued only when the count is exactly 1.
     */
    public int livesyncloginBeenHere = 0;
    /**
     * Overwritten on each pass of addImageUploadTask, so after the loop it holds the last trimmed
     * name in the list.
     */
    public String imageFilename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets the VM policy to a permissive default.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        if (database == null) {
            database = new Database(getAssets(), getApplicationContext());
        }
        if (settingsManager == null) {
            settingsManager = new SettingsManager(this);
        }
        if (webservice == null) {
            // Built after the other two objects because its constructor takes both settingsManager
            // and database.
            webservice = new Webservice(settingsManager, this, database);
        }

        // Ensures the needed storage folders exist.
        createNeededStorageFolders();

        // Make sure that server is defined before anything relying on it happens.
        if (!(this instanceof MainActivity)) {
            // MainActivity is exempt because it is the redirect target. When either the URL or the
            // port is empty, MainActivity is started with CLEAR_TOP, but this onCreate does not
            // return early, so the subclass hook and the toolbar setup below still run.
            if (TextUtils.isEmpty(getCache().getServerUrl()) || TextUtils.isEmpty(getCache().getServerPort())) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        // The subclass hook runs before the toolbar lookup, so findViewById searches whatever
        // layout the hook installs; the lookup needs a view with id main_toolbar.
        onCreateWSDMClientActivity(savedInstanceState);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(myToolbar);
        // Runs only after setSupportActionBar, so overrides can configure the action bar that is
        // now installed.
        onSetActionBar(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_CODE_SETTINGS is handled here; any other request code goes to the
        // superclass unchanged.
        switch (requestCode) {
            case REQUEST_CODE_SETTINGS:
                if (resultCode == SettingsActivity.RESULT_CODE_SAVED) {
                    Toast.makeText(this, "Settings saved.", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Empty by default; subclasses override it to adjust the action bar after the toolbar is
     * installed.
     */
    protected void onSetActionBar(Bundle savedInstanceState) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu;
        // this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem endshiftitem = menu.findItem(R.id.main_menu_end_shift);
        Drawable newIcon = endshiftitem.getIcon();
        // mutate() gives this menu its own drawable state, so the white tint does not leak into
        // other users of the same icon resource.
        newIcon.mutate().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
        endshiftitem.setIcon(newIcon);
        // The end-shift item is hidden rather than removed, as decided by the subclass's
        // isEndShiftAvailable.
        if (!isEndShiftAvailable()) {
            endshiftitem.setVisible(false);
        }

        MenuItem syncItem = menu.findItem(R.id.main_menu_sync);
        if (!isSyncAvailable()) {
            syncItem.setVisible(false);
        }
        // Runs even when the sync item is hidden, so a hidden item still gets the icon that
        // matches syncStatus.
        updateSyncActionBarItems(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.main_menu_about:
                // Builds the About text line by line, with the version read at runtime through
                // Utils.getAppVersion; only the "OK" button gets a listener, and the second button
                // is passed an empty label.
                StringBuilder sb = new StringBuilder();
                sb.append("\n").append("Warehousing Services Data Manager");
                sb.append("\n").append("");
                sb.append("Version ").append(Utils.getAppVersion(this));
                sb.append("\n").append("");
                sb.append("\n").append("Protocol Version 32");
                sb.append("\n").append("");
                sb.append("\n").append("Copyright © 2018");
                sb.append("\n").append("");
                sb.append("\n").append("Northwind Systems Ltd");
                MyDialogs.showAlert(
                        this,
                        "About WSDM Android",
                        sb.toString(),
                        false,
                        null,
                        "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WSDMClientActivityNop=1;
                            }
                        },
                        "", null,
                        null,
                        null,
                        null,
                        null
                );
                handled = true;
                break;
            // Help
            case R.id.main_menu_help:
                // The result of the help screen goes to onActivityResult under the settings
                // request code.
                startActivityForResult(new Intent(this, HelpActivity.class), REQUEST_CODE_SETTINGS);
                handled = true;
                break;
            // Log out.
            case R.id.main_menu_logout: {
                // Confirm log out.
                final WSDMClientActivity activity = this;
                MyDialogs.showAlert(
                        this,
                        "Confirm Logout",
                        "Are you sure you want to log out?",
                        false,
                        null,
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing both stored credentials means a later MyRequestSync
                                // logs in with empty strings until the user signs in again.
                                getCache().setUsername("");
                                getCache().setPassword("");
                                Intent intent = new Intent(activity, LoginActivity.class);
                                // CLEAR_TOP makes the system finish the activities above an
                                // existing LoginActivity in the task, so the back button does not
                                // return to the logged-in screens.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        },
                        "Cancel",
                        null,
                        null,
                        null,
                        null,
                        null
                );
                handled = true;
                break;
            }
            // Printer selection.
            case R.id.main_menu_printerselection:
                startActivityForResult(new Intent(this, PrinterSelectActivity.class), REQUEST_CODE_SETTINGS);
                handled = true;
                break;
            // Settings.
            case R.id.main_menu_settings:
                startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_CODE_SETTINGS);
                handled = true;
                break;
            // Manual sync.
            case R.id.main_menu_sync:
                // A manual sync logs in again with the stored credentials before it downloads
                // anything.
                MyRequestSync();
                handled = true;
                break;
            default:
                // Items not handled here, such as the home button, fall through to the superclass,
                // whose return value is passed on.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Called from onCreate after the shared objects and folders exist and before the toolbar is
     * looked up.
     */
    protected abstract void onCreateWSDMClientActivity(Bundle savedInstanceState);

    protected abstract boolean isEndShiftAvailable();

    protected abstract boolean isSyncAvailable();


    /**
     * Creates both shift folders on every onCreate; createFolder returns 1 for folders that
     * already exist, so repeated calls are harmless, and the return values are ignored here.
     */
    public void createNeededStorageFolders() {
        createFolder("completedShifts");
        createFolder("openShifts");
        WSDMClientActivityNop=3;
    }

    /**
     * Function to create a folder in the external storage where shifts are stored
     * @param foldername - Filename (just the folder name)
     * @return 1 - folder exists, 2 - folder created, -1- failed to create
     */
    public int createFolder(String foldername) {
        int retval;
        // Builds the absolute path under the external storage root, e.g. "openShifts" becomes
        // <root>/Android/data/com.tordavan.wsdm.client/files/openShifts; the upload handlers below
        // rebuild the same prefix when they delete files.
        String myfolder=Environment.getExternalStorageDirectory()+"/Android/data/com.tordavan.wsdm.client/files/"+foldername;
        File f = new File(myfolder);
        // mkdirs also creates missing parent folders, so a first run on empty storage returns 2
        // and a later run returns 1.
        if (!f.exists()) {
            if (!f.mkdirs()) {
                retval=-1;
            } else {
                retval=2;
            }

        } else {
            retval=1;
        }

        return retval;

    }

    /**
     * Each static getter returns the shared instance created in onCreate, or null before the first
     * onCreate.
     */
    public static Database getDatabase() {
        return database;
    }

    public static SettingsManager getCache() {
        return settingsManager;
    }

    public static Webservice getWebservice() {
        return webservice;
    }

    /**
     * Updates the sync status flag.
     *
     * @param status   The sync status flag.
     */
    protected void updateSyncStatus(boolean status){
        // Writes the static flag shared by every activity, so a result in one screen decides the
        // icon that later screens show.
        syncStatus=status;
    };

    /**
     * Function to update the icons for SYNC based on the sync status
     * @param menu<Menu> - the menu associated with the parent activity
     */
    protected void updateSyncActionBarItems(Menu menu){
        // Update menu icon state based on sync state.
        MenuItem syncItem = menu.findItem(R.id.main_menu_sync);
        Drawable syncIcon;
        // True gives the normal sync icon tinted white; false gives the sync-problem icon tinted
        // dark red. Both tints are applied to a mutated copy so the shared resource is left
        // untouched.
        if (syncStatus) {
            syncItem.setIcon(R.drawable.ic_sync_black_24cp);  // sync status is good.
            syncIcon = syncItem.getIcon();
            syncIcon.mutate().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
        } else {
            syncItem.setIcon(R.drawable.ic_sync_problem_black_24dp);
            syncIcon = syncItem.getIcon();
            syncIcon.mutate().setColorFilter(getResources().getColor(android.R.color.holo_red_dark), PorterDuff.Mode.SRC_IN);
        }
        // Sets the tinted drawable back on the item after it has been filtered.
        syncItem.setIcon(syncIcon);
    }

    /**
     * Queues a single upload of a shift file from the openShifts folder. Unlike
     * addShiftUploadTask, it passes true as the task's boolean flag and opens no screen when it
     * finishes.
     */
    protected void addLiveShiftUploadTask(final Webservice.Script script, final String filename) {
        Log.d(getClass().getSimpleName(), "Live Sync Uploading file " + filename);
        // Each upload gets its own random key: a non-negative int below the bound, written in hex
        // without leading zeros.
        String uniqueKey = Integer.toHexString(new Random().nextInt(0x0FFFFFFF));
        script.addTask(new UploadShiftJSONTask(this, getWebservice(), getCache(), filename, uniqueKey, true, new UploadShiftJSONTask.UploadShiftJSONTaskHandler() {
            @Override
            public void prepareRequest() {
            }

            @Override
            public void handleResponse(UploadShiftJSONTask.ShiftUploadTaskResponseCode success) {
                // On success the shared sync flag is set and the cached syncNeeded flag is cleared
                // before the local file is removed.
                if (success == UploadShiftJSONTask.ShiftUploadTaskResponseCode.SUCCESS) {
                    updateSyncStatus(true);
                    getCache().setSyncNeeded(false);
                    // After a successful upload, delete the shift file from local storage.

                    String path = Environment.getExternalStorageDirectory() + "/Android/data/com.tordavan.wsdm.client/files/openShifts";
                    File f = new File(path + "/" + filename);

                    // The content is read only so it can be logged before the file is deleted.
                    String data = Webservice.readFileToString(f);
                    Log.d("shiftUpload", data);
                    boolean delresult = f.delete();
                    if (delresult) {
                        Log.i("fileDeleted", "Deleted file " + f.getName());
                    } else {
                        Log.e("fileNotDeleted", "Failed to delete " + f.getName());
                    }
                } else {
                    // On failure the file stays in openShifts, so a later upload can retry it.
                    updateSyncStatus(false);
                    Log.e(getClass().getSimpleName(), "Failed to upload shift data.");
                }
            }
        }));
    }

    /**
     * Add a Shift data upload task.
     *
     * @param script
     * @param files
     */
    protected void addShiftUploadTask(final Webservice.Script script, List<String> files) {
        // Queues one upload task per file from completedShifts. An empty list queues nothing, and
        // ShiftStartActivity is then never opened by this method.
        int fileIndex = 0;
        for (final String filename : files){
            // The index is incremented before the comparison, so with three files the flags come
            // out false, false, true, and only the third file's handler opens the next screen.
            final boolean isLastFile = ++fileIndex == files.size();
            Log.d(getClass().getSimpleName(), "Uploading file " + filename);
            String uniqueKey = Integer.toHexString(new Random().nextInt(0x0FFFFFFF));
            script.addTask(new UploadShiftJSONTask(this, getWebservice(), getCache(), filename, uniqueKey, false, new UploadShiftJSONTask.UploadShiftJSONTaskHandler() {
                @Override
                public void prepareRequest() {
                }

                @Override
                public void handleResponse(UploadShiftJSONTask.ShiftUploadTaskResponseCode success) {
                    if (success == UploadShiftJSONTask.ShiftUploadTaskResponseCode.SUCCESS) {
                        updateSyncStatus(true);
                        getCache().setSyncNeeded(false);
                        // After a successful upload, delete the shift file from local storage.

                        String path = Environment.getExternalStorageDirectory() + "/Android/data/com.tordavan.wsdm.client/files/completedShifts";
                        File f = new File(path + "/" + filename);

                        String data = Webservice.readFileToString(f);
                        Log.d("shiftUpload", data);
                        boolean delresult = f.delete();
                        if (delresult) {
                            Log.i("fileDeleted", "Deleted file " + f.getName());
                        } else {
                            Log.e("fileNotDeleted", "Failed to delete " + f.getName());
                        }
                    } else {
                        updateSyncStatus(false);
                        Log.e(getClass().getSimpleName(), "Failed to upload shift data.");
                    }

                    // The last file's handler opens ShiftStartActivity whether its own upload
                    // succeeded or not; earlier failures only affect the sync flag.
                    if (isLastFile) {
                        startActivity(new Intent(WSDMClientActivity.this, ShiftStartActivity.class));
                    }
                }
            }));
        }



    }

    /**
     * Uploads an image.
     */
    protected void addImageUploadTask(final Webservice.Script script, final ShiftSession session, List<String> files) {
        // Each name is trimmed before use. The same shift id, worked out from the session, is sent
        // with every image in the list.
        for (String rawfilename : files){
            imageFilename = rawfilename.trim();
            // Each handler works on its own file, not on the last one assigned.
            final String uploadFilename = imageFilename;
            Log.d(getClass().getSimpleName(), "Uploading image " + imageFilename);
            script.addTask(new UploadImageTask(this, getWebservice(), getCache(), Utils.getCalculatedShiftIdValue(session), imageFilename, new UploadImageTask.ImageUploadTaskHandler() {
                @Override
                public void prepareRequest() {
                    // Every image task opens a progress dialog when it starts and closes it in its
                    // response, success or not.
                    MyDialogs.showProgress(WSDMClientActivity.this, "Uploading Image");
                }

                @Override
                public void handleResponse(UploadImageTask.UploadImageTaskResponseCode success) {
                    MyDialogs.hideProgress(WSDMClientActivity.this);
                    if (success == UploadImageTask.UploadImageTaskResponseCode.SUCCESS) {
                        // The trimmed name is used directly as a File path, so the list must hold
                        // paths that resolve to the image files; the result of delete is not
                        // checked.
                        File f = new File(uploadFilename);
                        f.delete();
                    } else {
                        Log.e(getClass().getSimpleName(), "Failed to upload image " + uploadFilename);
                    }
                }
            }));
        }
    }

    /**
     * Logs in and, on the first successful login, uploads the given open shift file.
     *
     * @param script   The script to add the login task.
     * @param filename The open shift file to upload.
     */
    protected void addLiveSyncLoginTask(final Webservice.Script script, final String filename) {
        // Resets the counter on every call, so each new live-sync login can trigger its own upload
        // once.
        livesyncloginBeenHere = 0;
                // Uses the settingsManager field directly, which is the same shared object that
                // getCache returns.
                script.addTask(new LoginTask(this, getWebservice(), settingsManager, new LoginTask.LoginTaskResponseHandler() {
                    @Override
                    public void prepareRequest() {
                        Log.d(getClass().getSimpleName(), "Logging in");
                    }

                    @Override
                    public void handleResponse(LoginTask.LoginTaskResponseCode code) {
                        MyDialogs.hideProgress(WSDMClientActivity.this);
                        livesyncloginBeenHere++;
                        switch (code) {
                            case SUCCESS:
                                // The upload is added only on the first SUCCESS since the reset;
                                // any later SUCCESS response raises the count past 1 and queues
                                // nothing.
                                if ((livesyncloginBeenHere==1)){
                                    addLiveShiftUploadTask(script, filename);
                                }
                                break;
                            case ERROR:
                                Log.e(getClass().getSimpleName(), "Failed to log in.");
                                MyDialogs.hideProgress(WSDMClientActivity.this);
                                Dialogs.showAlert(WSDMClientActivity.this, "Error", "Could not log in. Please try again.");
                                break;
                            // REQUIRE_UPDATE is ignored here, so no update download happens during
                            // a live sync.
                            case REQUIRE_UPDATE:
                                break;
                        }
                    }
                }));
                // Start script.
                script.begin();

    }

    /**
     * Queues a login and starts the script at once, so any other tasks must be added to the script
     * before this call. SUCCESS has no case in the switch and leaves the script with whatever else
     * was queued.
     */
    protected void addLoginTask(final Webservice.Script script, final boolean allowUpdate) {
        script.addTask(new LoginTask(this, getWebservice(), settingsManager, new LoginTask.LoginTaskResponseHandler() {
            @Override
            public void prepareRequest() {
                Log.d(getClass().getSimpleName(), "Logging in");
            }

            @Override
            public void handleResponse(LoginTask.LoginTaskResponseCode code) {
                MyDialogs.hideProgress(WSDMClientActivity.this);
                switch (code) {
                    case ERROR:
                        Log.e(getClass().getSimpleName(), "Failed to log in.");
                        MyDialogs.hideProgress(WSDMClientActivity.this);
                        Dialogs.showAlert(WSDMClientActivity.this, "Error", "Could not log in. Please try again.");
                        break;
                    case REQUIRE_UPDATE:
                        // When allowUpdate is false, an update request is dropped with no download
                        // and no message.
                        if (allowUpdate) {
                            // Downloads from Update.html under the service URL into the app's
                            // external files folder, using the filename that LoginTask defines.
                            String url = WSDMClientActivity.getWebservice().getWebserviceUrl() + "/Update.html";
                            String destPath = getExternalFilesDir(null).getPath() + "/" + LoginTask.APK_FILENAME;
                            // The download is added to the same script from inside the login
                            // handler, so it runs as part of the chain that is already going.
                            script.addTask(new FileDownloadTask(WSDMClientActivity.this, url, destPath, getCache(), new FileDownloadTask.FileDownloadTaskResponseHandler() {
                                @Override
                                public void prepareRequest() {
                                    MyDialogs.showProgress(WSDMClientActivity.this, "Downloading new version...");
                                }

                                @Override
                                public void handleResponse(boolean success) {
                                    MyDialogs.hideProgress(WSDMClientActivity.this);
                                    if (!success) {
                                        Log.e(getClass().getSimpleName(), "Failed to download new apk.");
                                        return;
                                    }
                                    Log.d(Webservice.class.getName(), "Downloaded new apk.");
                                    // Installation starts only after a successful download; a
                                    // failed download is just logged, and the progress dialog is
                                    // closed either way.
                                    Utils.installUpdatedApk(WSDMClientActivity.this, LoginTask.APK_FILENAME, getCache());
                                    Log.d(getClass().getSimpleName(), "Upgrade app successful.");
                                }
                            }));
                        }
                        break;
                }
            }
        }));
        // Start script.
        script.begin();
    }

    /**
     * Gets the device info from the server and save it to cache and database if needed.
     *
     * @param script The script to add the device info task.
     */
    protected void addDeviceInfoTask(final Webservice.Script script) {
        // Queues the device-info download. It only changes the progress text, so a progress dialog
        // must already be showing, as it is in MyRequestSync and performFullSync.
        script.addTask(new DeviceInfoTask(this, getWebservice(), getCache(), new DeviceInfoTask.DeviceInfoTaskResponseHandler() {
            @Override
            public void prepareRequest() {
                MyDialogs.changeProgress(WSDMClientActivity.this, "Getting device info...");
            }

            @Override
            public void handlePreResponse() {
                MyDialogs.changeProgress(WSDMClientActivity.this, "Processing device info...");
            }

            @Override
            public void handleResponse(boolean success) {
                // If only one distribution center is returned, select it.
                List<DistributionCenter> centers = getDatabase().getDistributionCenterManager().getAll();
                if (centers.size() == 1) {
                    getCache().setDistributionCenterId(centers.get(0).getId().intValue());
                }

                if (success) {
                    updateSyncStatus(true);
                } else {
                    updateSyncStatus(false);
                    // A failure clears the script so the rest of the chain is abandoned, then
                    // tries to restore the backup database.
                    script.clear(true);
                    Log.e(getClass().getSimpleName(), "Failed to retrieve device info.");
                    // The message depends on the restore: a retry prompt if the backup came back,
                    // a corruption warning if it did not. Both close the progress dialog first.
                    if (getDatabase().restoreBackupDatabase()) {
                        Log.i(getClass().getSimpleName(), "Data restored from backup.");
                        MyDialogs.hideProgress(WSDMClientActivity.this);
                        Dialogs.showAlert(WSDMClientActivity.this, "Error", "Could not download device data. Please try again.");
                    } else {
                        Log.e(getClass().getSimpleName(), "Failed to restore data from backup.");
                        MyDialogs.hideProgress(WSDMClientActivity.this);
                        Dialogs.showAlert(WSDMClientActivity.this, "Error", "Data corrupted. Please contact support.");
                    }
                }
            }
        }));
    }

    /**
     * Retrieves the services from the server and saves it to database if needed.
     *
     * @param script The script to add the service task.
     */
    protected void addLoadServicesTask(final Webservice.Script script) {
        script.addTask(new LoadServicesTask(this, getWebservice(), getCache(), new LoadServicesTask.LoadServicesResponseHandler() {
            @Override
            public void prepareRequest() {
                MyDialogs.changeProgress(WSDMClientActivity.this, "Downloading Services ...");
            }

            @Override
            public void handlePreResponse() {
                MyDialogs.changeProgress(WSDMClientActivity.this, "Processing Services ...");
            }

            @Override
            public void handleResponse(boolean success) {
                // Success queues one icon download per stored service, changes the progress text
                // and leaves the dialog open for the downloads.
                if (success) {
                    updateSyncStatus(true);
                    MyDialogs.changeProgress(WSDMClientActivity.this, "Downloading icons...");
                    List<Service> services = getDatabase().getServiceManager().getAll();
                    // Only the last index gets isLastService = true; with services A, B and C only
                    // C's icon task will go on to queue the schedule. With no services no icon
                    // tasks are queued, and so the schedule is never requested.
                    for (int i = 0; i < services.size(); i++) {
                        addDownloadServiceIconTask(script, services.get(i), i == services.size() - 1);
                    }
                } else {
                    updateSyncStatus(false);
                    script.clear(true);
                    Log.e(getClass().getSimpleName(), "Failed to retrieve service data.");
                    if (getDatabase().restoreBackupDatabase()) {
                        Log.i(getClass().getSimpleName(), "Data restored from backup.");
                        MyDialogs.hideProgress(WSDMClientActivity.this);
                        Dialogs.showAlert(WSDMClientActivity.this, "Error", "Could not download service data. Please try again.");
                    } else {
                        Log.e(getClass().getSimpleName(), "Failed to restore data from backup.");
                        MyDialogs.hideProgress(WSDMClientActivity.this);
                        Dialogs.showAlert(WSDMClientActivity.this, "Error", "Data corrupted. Please contact support.");
                    }
                }
            }
        }));
    }

    /**
     * Retrieves the schedule from the server.
     *
     * @param script The script to add the schedule task.
     */
    protected void addScheduleTask(final Webservice.Script script) {
        script.addTask(new ScheduleTask(this, getCache(), getWebservice(), new ScheduleTask.ScheduleTaskResponseHandler() {
            @Override
            public void prepareRequest() {
                MyDialogs.changeProgress(WSDMClientActivity.this, "Getting schedule...");
            }

            @Override
            public void handlePreResponse() {
                MyDialogs.changeProgress(WSDMClientActivity.this, "Processing Schedule ...");
            }

            @Override
            public void handleResponse(boolean success) {
                if (success) {
                    // A downloaded schedule marks a sync as needed in the cache and opens
                    // ShiftStartActivity.
                    getCache().setSyncNeeded(true);
                    startActivity(new Intent(WSDMClientActivity.this, ShiftStartActivity.class));
                } else {
                    Log.e(getClass().getSimpleName(), "Failed to download schedule.");
                    MyDialogs.hideProgress(WSDMClientActivity.this);
                    // The warning can be cancelled, and cancelling it still opens
                    // ShiftStartActivity, so a failed schedule download does not block the user.
                    Dialogs.showAlert(WSDMClientActivity.this, "Warning", "Could not download schedule. You may try again later.", true, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            startActivity(new Intent(WSDMClientActivity.this, ShiftStartActivity.class));
                        }
                    }, null, null, null, null, null, null, null, null);
                }
            }
        }));
    }

    /**
     * Downloads a service icon.
     *
     * @param script        The script to add the service task.
     * @param service       The service.
     * @param isLastService If current service is the last to download.
     */
    protected void addDownloadServiceIconTask(final Webservice.Script script, final Service service, final boolean isLastService) {
        // Each icon comes from ServiceImage.html with the service's id as a query parameter and is
        // saved to the path Utils.getIconPath gives for that service.
        script.addTask(new FileDownloadTask(this, getWebservice().getWebserviceUrl() + "/ServiceImage.html?serviceId=" + service.getId(), Utils.getIconPath(this, service), getCache(), new FileDownloadTask.FileDownloadTaskResponseHandler() {
            @Override
            public void prepareRequest() {
            }

            @Override
            public void handleResponse(boolean success) {
                if (success) {
                    Log.d(getClass().getSimpleName(), "Downloaded service icon " + service.getId());
                    // Only the last service's successful icon starts the schedule step, so one
                    // failed icon before it stops the chain.
                    if (isLastService) {
                        addScheduleTask(script);
                    }
                } else {
                    // Any failed icon clears the script and closes the progress dialog without
                    // showing an alert.
                    script.clear(true);
                    MyDialogs.hideProgress(WSDMClientActivity.this);
                    Log.e(getClass().getSimpleName(), "Failed to download service logos.");
                }
            }
        }));
    }

    /**
     * Downloads the logo.
     *
     * @param script The script task.
     */
    protected void addDownloadLogoTask(final Webservice.Script script) {
        // Downloads Logo.html into Utils.getLogoPath.
        script.addTask(new FileDownloadTask(this, getWebservice().getWebserviceUrl() + "/Logo.html", Utils.getLogoPath(this), getCache(), new FileDownloadTask.FileDownloadTaskResponseHandler() {
            @Override
            public void prepareRequest() {
                MyDialogs.changeProgress(WSDMClientActivity.this, "Downloading logo...");
            }

            // The result is ignored, so a failed logo download neither stops the script nor
            // changes the sync flag.
            @Override
            public void handleResponse(boolean success) {
            }
        }));
    }

    /**
     * Runs a manual sync: logs in with the stored credentials and, on success, queues the download
     * chain on a fresh script, keeping one progress dialog open across its steps.
     */
    protected void MyRequestSync() {
        // Logs in the user.
        final Webservice.Script script = new Webservice.Script(this);

        // Attempt to log in with the current username and password.
        String username = getCache().getUsername();
        String password = getCache().getPassword();

        // This LoginTask constructor is passed the username and password explicitly, unlike
        // addLoginTask, which passes only the settings manager.
        script.addTask(new LoginTask(this, getWebservice(), username, password, getCache(), new LoginTask.LoginTaskResponseHandler() {
            @Override
            public void prepareRequest() {
                MyDialogs.showProgress(WSDMClientActivity.this, "Preparing for sync...");
            }

            @Override
            public void handleResponse(LoginTask.LoginTaskResponseCode code) {
                switch (code) {
                    // Queues device info, then services, then logo; the icon and schedule tasks
                    // are added later, from the services handler.
                    case SUCCESS:
                        addDeviceInfoTask(script);
                        addLoadServicesTask(script);
                        addDownloadLogoTask(script);
                        break;
                    // REQUIRE_UPDATE only closes the progress dialog; no update download is queued
                    // on this path.
                    case REQUIRE_UPDATE:
                        MyDialogs.hideProgress(WSDMClientActivity.this);
                        break;
                    case ERROR:
                        Log.e(getClass().getSimpleName(), "Failed to log in.");
                        MyDialogs.hideProgress(WSDMClientActivity.this);
                        Dialogs.showAlert(WSDMClientActivity.this, "Error", "Could not log in. Please try again.");
                        break;

                }
            }
        }));

        // Start script.
        script.begin();

    }

    /**
     * Runs a full sync: the local database is cleared first, and the download chain is queued
     * without a login step.
     */
    protected void performFullSync() {
        final Webservice.Script script = new Webservice.Script(this);

        Utils.getFilenamesInExternalStorage(getApplicationContext(), Utils.JSON);

        // execute() runs the clear; the tasks are queued only in its completion callback, and the
        // script is started only when the clear succeeds.
        getDatabase().clear(new Database.DatabaseOperationCompletionListener() {
            @Override
            public void prepareForOperation() {
                MyDialogs.showProgress(WSDMClientActivity.this, "Preparing for sync...");
            }

            @Override
            public void onOperationComplete(boolean success) {
                if (success) {
                    addDeviceInfoTask(script);
                    addLoadServicesTask(script);
                    addDownloadLogoTask(script);
                    // Start script.
                    script.begin();
                } else {
                    MyDialogs.hideProgress(WSDMClientActivity.this);
                    // On a failed clear nothing is queued and the script is never started.
                    Dialogs.showAlert(WSDMClientActivity.this, "Internal Error", "Could not log in. Please try again.");
                }
            }
        }).execute();

    }


    /**
     * Runs the shell command "pm clear" for this app's own package, which wipes its data; any
     * exception is swallowed.
     */
    protected void deleteAppData() {
        try {
            // clearing app data
            String packageName = getApplicationContext().getPackageName();
            Runtime runtime = Runtime.getRuntime();
            runtime.exec("pm clear "+packageName);

        } catch (Exception e) {
            WSDMClientActivityNop=3;
        }
    }

    /**
     * Recursively deletes the app's cache directory; every exception, including one from a null
     * context, is swallowed.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {}
    }

    /**
     * Deletes a file, or a directory after its contents depth first. It returns false for null or
     * missing paths and stops at the first child it cannot delete, leaving the remaining children
     * and the directory in place.
     */
    public static boolean deleteDir(File dir) {
        boolean result=false;
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            // Example: for a directory holding file a and an empty subfolder b, a is deleted, then
            // b, then the directory itself, and the method returns the result of that last delete.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return result;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            result=dir.delete();
        } else {
            result=false;
        }
        return result;
    }

    /**
     * Returns the current logcat buffer as one string with a newline after each line, or an empty
     * string if starting the command or reading from it throws.
     */
    public static String readFromLogcat() {
        // These lines are written to the log first, so the dump read below contains them.
        Log.d("nowhere", "Test line 1");
        Log.d("nowhere", "Test line 2");
        Log.d("nowhere", "Test line 3");
        Log.d("nowhere", "Test line 4");
        String logstr = "";
        int linecount = 0;
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            // The -d option makes logcat print the buffer and exit, so readLine reaches end of
            // stream instead of blocking forever.
            process = Runtime.getRuntime().exec("logcat -d");
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line + "\n");
                linecount++;
            }
            logstr = log.toString();
            WSDMClientActivityNop=1;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The reader is closed and the process destroyed on every path, including after an
            // exception.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        // Still empty when an exception occurred before the string was built, because logstr is
        // assigned only after the whole dump has been read.
        return logstr;
    }
}
