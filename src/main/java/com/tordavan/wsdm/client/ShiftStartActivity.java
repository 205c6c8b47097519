/*
 * Start screen where a supervisor picks a dock, a shift and a start date and time, then opens a
 * new ShiftSession. startShift saves the session as open and passes its id to LoadingActivity. On
 * creation the screen looks for JSON files in external storage and, if there are any, asks whether
 * to sync. The static lastSync timestamp limits that prompt to once a minute across instances. An
 * accepted sync builds a Webservice.Script that queues a login, image uploads for each completed
 * session's media and a shift upload. It then starts the script, or first clears the database when
 * the full-download choice sets dodownloadInt.
 */
package com.tordavan.wsdm.client;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tordavan.android.ui.Dialogs;
import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.model.Dock;
import com.tordavan.wsdm.client.model.Shift;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.net.Webservice;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShiftStartActivity extends WSDMClientActivity {

    /**
     * Abbreviated weekday and month names, day without zero padding and a four-digit year; the
     * time uses a 12-hour clock with AM/PM.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("EEE, MMM d yyyy");
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");
    /**
     * Static, so it is shared by every instance in the process; the starting 0 makes the first
     * creation always check.
     */
    static long lastSync = 0 ;
    private TextView dateField;
    private Spinner dockSpinner;
    private TextView timeField;
    private Spinner shiftSpinner;

    private List<Dock> docks;
    private List<Shift> shifts;

    private Calendar shiftStartDate;
    /**
     * Set to 1 by the neutral dialog button; checkSync resets it to 0 each time it runs.
     */
    public int dodownloadInt = 0;
    @Override
    protected void onCreateWSDMClientActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_shift_start);
        dockSpinner = (Spinner) findViewById(R.id.shiftstart_spinner_dock);
        shiftSpinner = (Spinner) findViewById(R.id.shiftstart_spinner_shift);
        // Building the adapters also fills the docks and shifts lists that startShift indexes by
        // position.
        dockSpinner.setAdapter(getDockAdapter());
        shiftSpinner.setAdapter(getShiftAdapter());
        dateField = (TextView) findViewById(R.id.shiftstart_value_date);
        timeField = (TextView) findViewById(R.id.shiftstart_value_time);

        shiftStartDate = Calendar.getInstance();
        dateField.setText(DATE_FORMAT.format(shiftStartDate.getTime()));
        timeField.setText(TIME_FORMAT.format(shiftStartDate.getTime()));


        long now =  new Date().getTime();
        // A recreation within a minute skips the prompt.
        if ((now - lastSync) > DateUtils.MILLIS_IN_ONE_MINUTE ) {
            checkSync();
            lastSync=now;
        }
    }

    @Override
    protected boolean isEndShiftAvailable() {
        return false;
    }

    @Override
    protected boolean isSyncAvailable() {
        return true;
    }

    /**
     * The picker runs in 12-hour mode; the callback's hour 0–23 is stored directly as HOUR_OF_DAY.
     */
    public void showTimePickerDialog(View v) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    shiftStartDate.set(Calendar.HOUR_OF_DAY, hour);
                    shiftStartDate.set(Calendar.MINUTE, minute);
                    timeField.setText(TIME_FORMAT.format(shiftStartDate.getTime()));
                }
            }, shiftStartDate.get(Calendar.HOUR_OF_DAY), shiftStartDate.get(Calendar.MINUTE), false);
        timePickerDialog.show();
    }

    /**
     * Calendar and DatePicker both count months from zero, so the month needs no adjustment.
     */
    public void showDatePickerDialog(View v) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    shiftStartDate.set(Calendar.YEAR, year);
                    shiftStartDate.set(Calendar.MONTH, month);
                    shiftStartDate.set(Calendar.DAY_OF_MONTH, day);
                    dateField.setText(DATE_FORMAT.format(shiftStartDate.getTime()));
                }
            }, shiftStartDate.get(Calendar.YEAR), shiftStartDate.get(Calendar.MONTH), shiftStartDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    public void startShift(View v) {
        // A spinner with an empty adapter has no selected item, which this check catches before
        // any list is indexed.
        if (dockSpinner.getSelectedItem() == null || shiftSpinner.getSelectedItem() == null) {
            Dialogs.showAlert(this, "Error", "You must complete all fields to continue.");
        }
        else {
            // Position in drop down is equal to index in array.
            Dock dock = docks.get(dockSpinner.getSelectedItemPosition());
            Shift shift = shifts.get(shiftSpinner.getSelectedItemPosition());
            ShiftSession shiftSession = new ShiftSession();
            shiftSession.setStartDate(shiftStartDate.getTime());
            shiftSession.setDockId(dock.getId().intValue());
            shiftSession.setShiftId(shift.getId().intValue());
            // The supervisor is looked up from the cached username.
            shiftSession.setSupervisor(getDatabase().getEmployeeManager().getEmployee(getCache().getUsername()));
            shiftSession.setIsOpen(true);

            if (getDatabase().getShiftSessionManager().save(shiftSession)) {
                Log.d(getClass().getSimpleName(), "Started shift [" + shiftSession.getId() + "].");
                Intent intent = new Intent(this, LoadingActivity.class);
                // LoadingActivity receives the new session's id under the key shiftId.
                intent.putExtra("shiftId", shiftSession.getId());
                startActivity(intent);
            }
            else {
                //Shouldn't be possible to get here...
                Log.e(getClass().getSimpleName(), "Failed to save shift: " + shiftSession.toString());
                Dialogs.showAlert(this, "Internal Error", "Could not start shift.");
            }
        }
    }

    private ArrayAdapter<Dock> getDockAdapter() {
// Load database info and set up dropdown list for Dock selection.
        docks = getDatabase().getDockManager().getAll();

        // Each Dock is shown by its toString, unlike the shift spinner, which is given plain
        // names.
        return new ArrayAdapter<Dock>(this, R.layout.myspinner, docks);
    }

    private SpinnerAdapter getShiftAdapter() {
        // Load database info and set up dropdown list for Shift selection.
        shifts = getDatabase().getShiftManager().getAll();
        List<String> shiftNames = new ArrayList<String>();
        for (Shift shift : shifts) {
            shiftNames.add(shift.getName());
        }
        return new ArrayAdapter<String>(this, R.layout.myspinner, shiftNames);
    }


    /**
     * The prompt appears only when at least one JSON file exists; "Yes" uploads and "No" does
     * nothing.
     */
    private void checkSync() {
        dodownloadInt = 0;
        List<String> files = Utils.getFilenamesInExternalStorage(getApplicationContext(), Utils.JSON);

        if (files.size() > 0) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The neutral case has no break: it sets the full-download flag and falls
                    // through into the upload path.
                    switch (which) {
                        case DialogInterface.BUTTON_NEUTRAL:
                            dodownloadInt = 1;
                        case DialogInterface.BUTTON_POSITIVE:
                            Webservice.Script script = new Webservice.Script(ShiftStartActivity.this);
                            final List<ShiftSession> completedShifts = getDatabase().getShiftSessionManager().getCompletedShifts();

                            // No upload starts when the database holds no completed shifts, even
                            // if JSON files are present.
                            if (completedShifts != null && completedShifts.size() > 0) {
                                // The login task is queued before the uploads.
                                addLoginTask(script, true);

                                //first prepare all images for upload
                                for (ShiftSession s : completedShifts) {
                                    if (s.getShiftSessionMedia() != null) {
                                        // The media field holds comma-separated names; each is
                                        // trimmed, so " a.jpg, b.jpg" becomes "a.jpg" and "b.jpg".
                                        List<String> titems = Arrays.asList(s.getShiftSessionMedia().split(","));
                                        List<String> items = new ArrayList<String>();
                                        for (String titem : titems) {
                                            String nitem = titem.trim();
                                            items.add(nitem);
                                        }
                                        if (items != null) {
                                            addImageUploadTask(script,s,items);
                                        }
                                    }
                                }
                                // The shift upload is given every JSON filename found at the start
                                // of checkSync.
                                addShiftUploadTask(script, files);
                                if (dodownloadInt == 1) {
                                    // The script starts inside the completion callback, so the
                                    // uploads begin only after the clear finishes; the success
                                    // flag is not checked.
                                    getDatabase().clear(
                                            new Database.DatabaseOperationCompletionListener() {

                                                /** {@inheritDoc} */
                                                @Override
                                                public void prepareForOperation() {}

                                                /** {@inheritDoc} */
                                                @Override
                                                public void onOperationComplete(boolean success) {
                                                    getCache().setSyncNeeded(true);
                                                    script.begin();
                                                }
                                            }).execute();
                                }
                                else {
                                    script.begin();
                                }
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                            break;
                    }
                }
            };
            CharSequence[] tdialog_items = {"Full Download"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
            builder.setMessage("You have data that has not been synced. Would you like to sync now?");
            builder.setPositiveButton("Yes",dialogClickListener);
            builder.setNegativeButton("No",dialogClickListener);
            AlertDialog tdialog = builder.create();
            tdialog.show();

        }

    }

}
