/*
 * Lets a supervisor close the current shift session. onCreateShiftActivity must run first: it
 * loads the dock and shift lists behind the two dropdowns and sets up the start and end Calendars.
 * The start time comes from the session and the end time is the moment the screen opens; the
 * picker callbacks and endShift read and change those same fields. endShift saves deposit notes,
 * checks the time span, timecard, survey and signature, and captures the signature. It then stores
 * the closed session, writes it to a completedShifts JSON file, flags a sync and returns to
 * ShiftStartActivity. The survey result comes back from SurveyActivity through onActivityResult.
 */
package com.tordavan.wsdm.client;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tordavan.android.ui.Dialogs;
import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Dock;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Shift;
import com.tordavan.wsdm.client.model.ShiftComment;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.model.Signature;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.util.DatecsPrinter;
import com.tordavan.wsdm.client.view.SignatureFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the signature fragment's listener, supplying the current session and supervisor
 * and receiving saved signatures.
 */
public class ShiftEndActivity extends ShiftActivity implements SignatureFragment.SignatureFragmentListener {

    /**
     * Value to send back if you've completed a survey.
     */
    public static final int SURVEY_COMPLETED = 1;

    /**
     * Value to send back if you've abandoned a survey.
     */
    public static final int SURVEY_NOT_COMPLETED = 0;

    /**
     * Both formats are shared static instances, used here only from onCreate and picker callbacks
     * on the UI thread. The date pattern gives a four-digit year, then month and day, joined by
     * hyphens. The time pattern is a 12-hour clock with an AM/PM marker, e.g. 9:05 PM.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");

    private SignatureFragment signatureFragment;
    private Spinner dockSpinner;
    private Spinner shiftSpinner;
    private TextView startDateField;
    private TextView startTimeField;
    private TextView endDateField;
    private TextView endTimeField;
    private TextView depositField;
    private EditText depositCommentsField;
    private ProgressDialog pd = null;

    /**
     * Index-aligned with the dropdown entries, because each prepare method adds one name per
     * element in list order; endShift indexes these lists by the selected position.
     */
    private List<Dock> docks;
    private List<Shift> shifts;

    /**
     * Changed in place by the picker callbacks; endShift compares them and copies them into the
     * session.
     */
    private Calendar startDate;
    private Calendar endDate;

    /**
     * Starts true unless a survey is required; afterwards only onActivityResult can set it back to
     * true.
     */
    private boolean surveyIsComplete;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If survey was successful, set survey as complete.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // A missing extra counts as not completed; request code 1 is the one showSurvey uses.
            int result = data.getIntExtra("result", SURVEY_NOT_COMPLETED);
            if (result == SURVEY_COMPLETED) {
                surveyIsComplete = true;
            }
        }
    }

    /**
     * Created once per screen and filled in and saved by onCaptureSignature.
     */
    private Signature signature;
    private SignatureCaptureView signatureCaptureView;

    @Override
    protected void onCreateShiftActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_shift_end);

        dockSpinner = (Spinner) findViewById(R.id.shiftend_spinner_dock);
        shiftSpinner = (Spinner) findViewById(R.id.shiftend_spinner_shift);
        startDateField = (TextView) findViewById(R.id.shiftend_value_start_date);
        startTimeField = (TextView) findViewById(R.id.shiftend_value_start_time);
        endDateField = (TextView) findViewById(R.id.shiftend_value_end_date);
        endTimeField = (TextView) findViewById(R.id.shiftend_value_end_time);
        depositCommentsField = (EditText) findViewById(R.id.shiftend_value_deposit_comments);

        // The calendar starts at the current time and is then moved to the session's recorded
        // start.
        startDate = Calendar.getInstance();
        startDate.setTime(getShift().getStartDate());

        endDate = Calendar.getInstance();

       // Both spinners preselect the entry whose id matches the session's dock or shift id, so
       // this needs the session loaded.
       prepareDockSpinner(dockSpinner);
        prepareShiftSpinner(shiftSpinner);

        startDateField.setText(DATE_FORMAT.format(startDate.getTime()));
        startTimeField.setText(TIME_FORMAT.format(startDate.getTime()));

        endDateField.setText(DATE_FORMAT.format(endDate.getTime()));
        endTimeField.setText(TIME_FORMAT.format(endDate.getTime()));

        // Loads the supervisor once from the stored id, so that getSupervisor and
        // onCaptureSignature have an Employee to hand over.
        if (getShift().getSupervisor() == null) {
            getShift().setSupervisor(getDatabase().getEmployeeManager().getEmployeeFromId(getShift().getSupervisorId()));
        }

        signatureCaptureView = (SignatureCaptureView) findViewById(R.id.eos_signature_view);
        signature = new Signature();
        signature.setShiftSessionId(getShiftSession().getId().intValue());

        // If we're not required to do a survey, always say it's completed.
        surveyIsComplete = true;

        // Hide the survey button
        Button b = (Button) findViewById(R.id.btn_satisfaction_survey);
        b.setVisibility(View.GONE);

        // The requirement is read from the distribution center's CaptureSignatures flag.
        if (isSurveyRequired()) {
            surveyIsComplete = false;
            // The button is then the way to the survey.
            b.setVisibility(View.VISIBLE);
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

    public void showSurvey(View v) {
        // Show the satisfaction survey. The activity will send back data if the
        // survey was completed.
        Intent intent = new Intent(this, SurveyActivity.class);
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * Finds this session's DepositNotes comment and updates its text, or creates one, then saves
     * it. If several DepositNotes comments match, each gets the new text in memory, but only the
     * last match is kept and saved.
     */
    private void saveDepositComments(String commentsStr) {
        int depositNotesCommentType = ShiftComment.CommentType.DepositNotes.getValue();
        List<ShiftComment> comments = getDatabase().getShiftCommentManager().get("shift_session_id = " + getShift().getId());
        ShiftComment shiftComment = null;
        for (int i = 0; i < comments.size(); i++) {
           if (comments.get(i).getTypeId().getValue() == depositNotesCommentType) {
               shiftComment = comments.get(i);
               shiftComment.setComment(commentsStr);
           }
        }

        // With no existing note, a new comment is tied to the session's id, narrowed to int.
        if (shiftComment == null) {
            shiftComment = new ShiftComment();
            shiftComment.setShiftSessionId(getShift().getId().intValue());
            shiftComment.setTypeId(ShiftComment.CommentType.DepositNotes);
            shiftComment.setComment(commentsStr);
        }
        getDatabase().getShiftCommentManager().save(shiftComment);
    }

    /**
     * The checks run in this order: 24-hour window, timecard, survey, signature. Deposit notes are
     * saved before any check, so they persist even when an alert stops the flow.
     */
    public void endShift(View v) {
        Dock dock = docks.get(dockSpinner.getSelectedItemPosition());
        Shift shift = shifts.get(shiftSpinner.getSelectedItemPosition());
        String comments =  depositCommentsField.getText().toString();

        ShiftSession shiftSession = getShift();

        saveDepositComments(comments);

        // Spans longer than one day are rejected, as are end times before the start time.
        if ((endDate.getTime().getTime() - startDate.getTime().getTime()) > DateUtils.MILLIS_IN_ONE_DAY
                || endDate.getTime().getTime() < startDate.getTime().getTime()) {
            Dialogs.showAlert(this, "Error", "Shifts must start and end within 24 hours.");
        }
        else if (checkForUnfinishedTimecard(getDatabase().getShiftSessionManager().getOpenShift())){
            Dialogs.showAlert(this, "Error", "The timecard has not been finalized");
        }
        else if (!surveyIsComplete) {
            Dialogs.showAlert(this, "Error", "The satisfaction survey must be completed to continue.");
        }
        else if (!signatureCaptureView.hasDrawing()) {
            Dialogs.showAlert(this, "Error", "The shift must be signed to continue.");
        }
        else {
            //bring up capture signature
            onCaptureSignature();
            if (dock == null || shift == null) {
                Dialogs.showAlert(this, "Error", "You must complete all fields to continue.");
            }
            else {
                shiftSession.setDockId(dock.getId().intValue());
                shiftSession.setShiftId(shift.getId().intValue());
                shiftSession.setStartDate(startDate.getTime());
                shiftSession.setEndDate(endDate.getTime());
                shiftSession.setIsOpen(false);

                // The signature id set by signatureActionReceived during onCaptureSignature is
                // saved here along with the other fields.
                if (getDatabase().getShiftSessionManager().save(shiftSession)) {

                    // Move over to completed.
                    writeShiftDataToJSONFile(shiftSession, "completedShifts", true);

                    // Flag that a sync is needed.
                    getCache().setSyncNeeded(true);

                    Intent intent = new Intent(this, ShiftStartActivity.class);
                    // CLEAR_TOP finishes any activities above an existing ShiftStartActivity in
                    // the back stack, so going back does not return to this closed shift.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else {
                    // Puts the in-memory session back to open, so it matches what is stored after
                    // the failed save.
                    shiftSession.setIsOpen(true);
                    Log.e(getClass().getSimpleName(), "Failed to save shift: " + getShift().getShiftId());
                    Dialogs.showAlert(this, "Internal Error", "Could not end shift.");
                }
            }
        }
    }

    /**
     * True when the open session's timesheet is not marked complete.
     */
    private boolean checkForUnfinishedTimecard(ShiftSession openShift) {
        return !openShift.isTimesheetComplete();
    }

    /**
     * Returns true at the first incomplete transaction; an empty list gives false.
     */
    private boolean checkForUnfinishedWorkorders(List<Transaction> transactions) {
        for (Transaction t : transactions) {
            if (!t.isComplete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both Calendar and DatePicker count months from zero, so the values pass through unchanged;
     * the time of day is left as it is.
     */
    public void showStartDatePickerDialog(View v) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    startDate.set(Calendar.YEAR, year);
                    startDate.set(Calendar.MONTH, month);
                    startDate.set(Calendar.DAY_OF_MONTH, day);
                    startDateField.setText(DATE_FORMAT.format(startDate.getTime()));
                }
            }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * The picker runs in 12-hour mode (false), but the callback gives hour 0–23, which is stored
     * as HOUR_OF_DAY. Seconds and milliseconds stay as they were.
     */
    public void showStartTimePickerDialog(View v) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    startDate.set(Calendar.HOUR_OF_DAY, hour);
                    startDate.set(Calendar.MINUTE, minute);
                    startTimeField.setText(TIME_FORMAT.format(startDate.getTime()));
                }
            }, startDate.get(Calendar.HOUR_OF_DAY), startDate.get(Calendar.MINUTE), false);
        timePickerDialog.show();
    }

    /**
     * Same as the start date picker, but it changes endDate, which endShift checks against
     * startDate.
     */
    public void showEndDatePickerDialog(View v) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    endDate.set(Calendar.YEAR, year);
                    endDate.set(Calendar.MONTH, month);
                    endDate.set(Calendar.DAY_OF_MONTH, day);
                    endDateField.setText(DATE_FORMAT.format(endDate.getTime()));
                }
            }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Same as the start time picker, but it changes endDate and its label.
     */
    public void showEndTimePickerDialog(View v) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    endDate.set(Calendar.HOUR_OF_DAY, hour);
                    endDate.set(Calendar.MINUTE, minute);
                    endTimeField.setText(TIME_FORMAT.format(endDate.getTime()));
                }
            }, endDate.get(Calendar.HOUR_OF_DAY), endDate.get(Calendar.MINUTE), false);
        timePickerDialog.show();
    }

    /**
     * Lists every dock name in database order and preselects the name of the dock whose id matches
     * the session's dockId. If two docks share that name, indexOf selects the first of them.
     */
    private void prepareDockSpinner(Spinner spinner) {
        // Load database info and set up dropdown list for Dock selection.
        docks = getDatabase().getDockManager().getAll();
        List<String> dockNames = new ArrayList<String>();
        String selectedDockName = null;
        for (Dock dock : docks) {
            if (dock.getId().longValue() == getShift().getDockId()) {
                selectedDockName = dock.getName();
            }
            dockNames.add(dock.getName());
        }
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, dockNames));
        spinner.setSelection(dockNames.indexOf(selectedDockName));
    }

    /**
     * Same as the dock spinner, matched against the session's shiftId.
     */
    private void prepareShiftSpinner(Spinner spinner) {
        // Load database info and set up dropdown list for Shift selection.
        shifts = getDatabase().getShiftManager().getAll();
        List<String> shiftNames = new ArrayList<String>();
        String selectedShiftName = null;
        for (Shift shift : shifts) {
            if (shift.getId().longValue() == getShift().getShiftId()) {
                selectedShiftName = shift.getName();
            }
            shiftNames.add(shift.getName());
        }
        spinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, shiftNames));
        spinner.setSelection(shiftNames.indexOf(selectedShiftName));
    }

    private boolean isSurveyRequired() {
        return getDistributionCenter().hasFlag(DistributionCenter.Flag.CaptureSignatures);
    }

    /**
     * Maps each laborer of the transaction to the Employee loaded by that laborer's employee id;
     * in the HashMap, a laborer equal to an earlier one replaces its entry.
     */
    private Map<Transaction.Laborer, Employee> getLaborMap(Transaction transaction) {
        Map<Transaction.Laborer, Employee> laborers = new HashMap<Transaction.Laborer, Employee>();
        if (laborers == null) {
            laborers = new HashMap<Transaction.Laborer, Employee>();
        }
        else {
            List<Transaction.Laborer> transactionLaborers =  getDatabase().getTransactionLaborerManager().getLaborers(transaction);
            for (Transaction.Laborer l : transactionLaborers) {
                laborers.put(l, getDatabase().getEmployeeManager().get(l.getEmployeeId()));
            }
        }
        return laborers;
    }

    @Override
    public void onPrint(DatecsPrinter printer, int whichItem, Object whatItem) {
    }

    @Override
    public void signatureActionReceived(Employee employee, Signature signature, Bitmap signatureBitmap, int source) {
        // The session's signature id is set only when the save succeeds; the session itself is
        // saved later by endShift.
        boolean success = getDatabase().getSignatureManager().save(signature);
        if (success) {
            getShift().setSignatureId(signature.getId().intValue());
        }
    }

    @Override
    public ShiftSession getCurrentShiftSession() {
        return getShift();
    }

    @Override
    public Employee getSupervisor() {
        return getShift().getSupervisor();
    }
    /**
     * Shrinks the drawn signature to 152×45 without bilinear filtering (false), marks it signed
     * and links it to the session. It then persists it and passes it to signatureActionReceived
     * with the supervisor and source 0.
     */
    public void onCaptureSignature() {
        Bitmap signatureBitmap = Bitmap.createScaledBitmap(signatureCaptureView.getBitmap(), 152, 45, false);
        signature.setSigned(true);
        int id = getCurrentShiftSession().getId().intValue();
        signature.setShiftSessionId(id);
        signature.setSignature(signatureBitmap);
        signature.saveSignature();

        Employee employee = getShift().getSupervisor();
        signatureActionReceived(employee, signature, signatureBitmap, 0);
    }
}
