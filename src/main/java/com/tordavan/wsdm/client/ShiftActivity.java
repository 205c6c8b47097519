/*
 * Subclasses supply their screen in onCreateShiftActivity, which runs only after the database and
 * the shift session have been set. The public static lists and fields are shared by every shift
 * screen at once, so what one screen changes, the others see. Printing runs from a background
 * task: getPrinterConnection opens the shared Bluetooth connection, its listener wraps the
 * socket's connection in a DatecsPrinter, and the subclass's onPrint does the printing. Failures
 * along that path are stored in the static error object for the task to read. The upload file is
 * built by walking the database from the session down to its groups, transactions and their child
 * rows, collecting signature ids on the way, and writing the Signature table last.
 */
package com.tordavan.wsdm.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.tordavan.android.bluetooth.BluetoothConnectionManager;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.JobDataPoint;
import com.tordavan.wsdm.client.model.SatisfactionSurveyResponse;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.ServiceDataPoint;
import com.tordavan.wsdm.client.model.ShiftComment;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.model.Signature;
import com.tordavan.wsdm.client.model.Timecard;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionException;
import com.tordavan.wsdm.client.model.TransactionGroup;
import com.tordavan.wsdm.client.model.TransactionJob;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.util.DatecsPrinter;
import com.tordavan.wsdm.client.util.Utils;
import com.tordavan.wsdm.client.view.DatecsPrinterDialog;
import com.tordavan.wsdm.client.view.WorkOrderPricingFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Base of the screens that work on one shift session. It loads the session named by the
 * "shiftId" extra, holds the data caches the fragments and models read, and offers the end-shift
 * menu item, the shift file for upload and the connection to the default printer.
 */
public abstract class ShiftActivity extends WSDMClientActivity implements
        DatecsPrinterDialog.PrintHandler,
        WorkOrderPricingFragment.PhotoListener {
    public static int shiftActivityNop = 0;

    /**
     * Code of the screen shown in the shift content area; each fragment sets its own code.
     */
    public static int currentActiveFragment = 0;

    /**
     * Caches filled by LoadingActivity.handleLoadingStuff. They hold every row of their table, and
     * callers filter them and keep them in step with what they save.
     */
    public static List<DataPoint> allDataPointsList = new ArrayList<>();
    public static List<Transaction> allTransactionsList = new ArrayList<>();
    /**
     * Not read straight from a table: handleLoadingStuff fills it from
     * filterScheduledTransactions, given the open shift and the other caches, so it must be
     * refilled when they change.
     */
    public static List<Transaction> allScheduledTransactionsList = new ArrayList<>();
    public static List<TransactionGroup> allTransactionGroupsList = new ArrayList<>();
    public static List<Transaction.ServiceDataPoint> allTransactionServiceDataPoints = new ArrayList<>();
    public static List<Transaction.PaymentDataPoint> allTransactionPaymentDataPoints = new ArrayList<>();
    public static List<Transaction.JobDataPoint> allTransactionJobDataPoints = new ArrayList<>();
    /**
     * Unlike the other caches, this holds only the services of Service.Type.Transactional.
     */
    public static List<Service> allTransactionalServices = new ArrayList<>();
    public static List<Job> allJobs = new ArrayList<>();
    public static List<JobDataPoint> allJobDataPointsList = new ArrayList<>();
    public static List<ServiceDataPoint> allServiceDataPointsList = new ArrayList<>();

    /**
     * The center of the distributionCenterId setting, as last loaded by getDistributionCenter.
     */
    public static DistributionCenter distributionCenter;

    /**
     * Set by getPrinterConnection when the printer cannot be reached. Static, because the
     * background print tasks reset and read it.
     */
    public static Utils.BackgroundErrorMessage backgroundErrorMessageObject = new Utils.BackgroundErrorMessage();

    /**
     * Static, like the one in DatecsPrinterDialog, so each new connection closes the socket of the
     * previous one.
     */
    private static BluetoothConnectionManager printerConnection;

    /**
     * Set before onCreateShiftActivity runs, so subclasses can use it from their first line of
     * setup.
     */
    protected Database db;
    /**
     * These two are read again from the cache on each getPrinterConnection call; the connection
     * listener later reads the name for its error message.
     */
    protected String defaultBluetoothPrinterName;
    protected String defaultBluetoothPrinterAddress;
    /**
     * Null until onCreateOptionsMenu has run, and also when the menu has no end-shift item, since
     * findItem then returns null.
     */
    public MenuItem endshiftitem;
    /**
     * Set once in onCreateWSDMClientActivity; getShift and getShiftSession both return this
     * instance.
     */
    private ShiftSession shiftSession;

    @Override
    protected void onCreateWSDMClientActivity(Bundle savedInstanceState) {
        db = getDatabase();
        // The session is loaded once, so every caller changes and saves the same instance.
        shiftSession = db.getShiftSessionManager().get(getIntent().getLongExtra("shiftId", -1));
        // A missing extra gives -1; when that lookup gives null the open shift is used instead, so
        // a screen started without an id still works on the current shift.
        if (shiftSession == null) {
            shiftSession = db.getShiftSessionManager().getOpenShift();
        }

        onCreateShiftActivity(savedInstanceState);
    }

    /**
     * Subclass setup hook, called once and last from onCreateWSDMClientActivity, after db and the
     * session are ready.
     */
    protected abstract void onCreateShiftActivity(Bundle savedInstanceState);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base builds the menu first, and its result still decides whether the menu is shown.
        boolean result = super.onCreateOptionsMenu(menu);
        // Kept after the base has set its visibility, for showEndShiftIcon and the controller.
        endshiftitem = menu.findItem(R.id.main_menu_end_shift);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Opens ShiftEndActivity without calling finish, so this screen stays beneath it.
        if (item.getItemId() == R.id.main_menu_end_shift) {
            Intent intent = new Intent(this, ShiftEndActivity.class);
            // The session id goes under the same "shiftId" key this class reads in
            // onCreateWSDMClientActivity.
            intent.putExtra("shiftId", getShift().getId());
            startActivity(intent);
            handled = true;
        }
        else {
            // Every other item goes to the base, whose answer says whether it was handled.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public ShiftSession getShift() {
        return shiftSession;
    }

    /**
     * Alias of getShift; both return the single instance loaded at creation.
     */
    public ShiftSession getShiftSession() {
        return getShift();
    }

    /**
     * Does nothing before the menu exists; the menu then takes its visibility from
     * isEndShiftAvailable.
     */
    public void showEndShiftIcon(boolean show) {
        if (endshiftitem != null) {
            endshiftitem.setVisible(show);
        }
    }

    /**
     * Screens without work orders keep this default, so callers must allow for null.
     */
    public WorkOrderFragmentController getWorkOrderController() {
        return null;
    }

    /**
     * These three are empty defaults that callers can invoke on any shift screen; they do nothing
     * unless a subclass overrides them.
     */
    public void initializeSideMenu() {
    }

    public void loadScheduleFragment() {
    }

    public void handleReceiptPrintDialog() {
    }

    /**
     * Item codes the subclass does not handle have nothing to print here.
     */
    @Override
    public void onPrint(DatecsPrinter printer, int whichItemToPrint, Object whatItemToPrint) {
        // Only logs, so an item code nobody handles leaves backgroundErrorMessageObject untouched
        // and the print does nothing.
        Log.w(getClass().getSimpleName(), "Nothing to print for item " + whichItemToPrint);
    }

    /**
     * Adds the exception's photo files to the session media, which the completed-shift sync
     * uploads. The session is saved only when its media list changed.
     */
    @Override
    public void onPhotoAdded(TransactionException exception) {
        // Without a photo list there is nothing to add, and nothing is saved.
        if (exception.getPhotos() != null) {
            // Snapshot of the media string; comparing against it after the loop skips the database
            // write when the additions left the string unchanged.
            String media = getShift().getShiftSessionMedia();
            for (TransactionException.Photo photo : exception.getPhotos()) {
                getShift().addMedia(photo.getFilePath());
            }
            // TextUtils.equals treats two nulls as equal, so a session with no media that gains
            // none is not saved.
            if (!TextUtils.equals(media, getShift().getShiftSessionMedia())) {
                getDatabase().getShiftSessionManager().save(getShift());
            }
        }
    }

    /**
     * Connects to the default printer and hands it to onPrint. Called from background tasks; the
     * connection blocks until it succeeds or fails. On failure backgroundErrorMessageObject is set.
     */
    public void getPrinterConnection(final int whichItemToPrint, final Object whatItemToPrint) {
        // Read on every call, so a printer chosen in the settings since the last print is the one
        // used.
        defaultBluetoothPrinterName = getCache().getDefaultPrinterName();
        defaultBluetoothPrinterAddress = getCache().getDefaultPrinterAddress();
        // Without an adapter the manager would show an alert, which cannot be built on this
        // thread.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            // Returns before any connection manager is made, so the static connection is left as
            // it was.
            backgroundErrorMessageObject.set("Bluetooth Error", "This device does not support bluetooth.");
            return;
        }
        try {
            // Made with the first screen that prints and reused by every later call, whichever
            // screen it comes from.
            if (printerConnection == null) {
                printerConnection = new BluetoothConnectionManager(this);
            }
            // A final local copy, so the anonymous listener keeps this connection even if the
            // static field is replaced later.
            final BluetoothConnectionManager connection = printerConnection;
            // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
            // Bluetooth address; the outer catch turns that into the error message.
            connection.connect(connection.getAdapter().getRemoteDevice(defaultBluetoothPrinterAddress),
                    new BluetoothConnectionManager.DeviceConnectionListener() {
                @Override
                public void onConnected(BluetoothSocket socket) {
                    // The code treats a null socket as a failed connection; the saved printer name
                    // goes into the message.
                    if (socket == null) {
                        backgroundErrorMessageObject.set("Bluetooth Error", "Could not connect to " + defaultBluetoothPrinterName + ".");
                        return;
                    }
                    try {
                        // Prints inside the listener, on whatever thread connect calls it from,
                        // with the same connection wrapped as a DatecsPrinter.
                        onPrint(new DatecsPrinter(ShiftActivity.this, connection), whichItemToPrint, whatItemToPrint);
                    } catch (IOException e) {
                        Log.e(getClass().getSimpleName(), "Failed to open connection to printer.", e);
                        backgroundErrorMessageObject.set("Bluetooth Error", e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Failed to connect to printer " + defaultBluetoothPrinterAddress, e);
            backgroundErrorMessageObject.set("Bluetooth Error", e.getMessage());
        }
    }

    /**
     * The center whose id the distributionCenterId setting holds, or null when none is stored.
     * It is loaded again whenever the setting names another center.
     */
    public static DistributionCenter getDistributionCenter() {
        int id = getCache().getDistributionCenterId();
        // With center 4 cached and the setting now 7, the ids differ and center 7 is fetched; a
        // second call with 7 returns the cached object without a query.
        if (distributionCenter == null || distributionCenter.getId() != id) {
            // When the lookup gives null the field stays null, and the next call queries again.
            distributionCenter = getDatabase().getDistributionCenterManager().get(id);
        }
        return distributionCenter;
    }

    /**
     * Message for a Transaction.*_VALIDATION_ERROR key. The data point message follows the data
     * point's name, and the receipt message names the center (%dc) and payment type (%pt).
     */
    public static String getValidationString(int key) {
        String result;
        switch (key) {
            // Case labels must be compile-time constants, so these Transaction codes are static
            // final ints.
            case Transaction.PAYMENT_TYPE_VALIDATION_ERROR:
                result = "A payment type must be selected.";
                break;
            case Transaction.TIME_IN_VALIDATION_ERROR:
                result = "The time in must be set.";
                break;
            case Transaction.TIME_OUT_VALIDATION_ERROR:
                result = "The time out must be set.";
                break;
            case Transaction.DOWNTIME_START_VALIDATION_ERROR:
                result = "The downtime start cannot be before the time in.";
                break;
            // START1 and END1 are second checks on the same fields: the start against the time
            // out, and the end against the downtime start.
            case Transaction.DOWNTIME_START1_VALIDATION_ERROR:
                result = "The downtime start cannot be after the time out.";
                break;
            case Transaction.DOWNTIME_END_VALIDATION_ERROR:
                result = "The downtime end cannot be after the time out.";
                break;
            case Transaction.DOWNTIME_END1_VALIDATION_ERROR:
                result = "The downtime end cannot be before the downtime start.";
                break;
            case Transaction.DATAPOINT_REQUIRED_VALIDATION_ERROR:
                result = "is required.";
                break;
            case Transaction.TIME_OUT1_VALIDATION_ERROR:
                result = "The time out cannot be before the time in.";
                break;
            case Transaction.LABORER_VALIDATION_ERROR:
                result = "The laborer shares must add up to 100%.";
                break;
            case Transaction.RECEIPT_VALIDATION_ERROR:
                result = "%dc requires a printed receipt for %pt payments.";
                break;
            case Transaction.NO_JOB_VALIDATION_ERROR:
                result = "A job must be selected.";
                break;
            case Transaction.CHECK_INFO_MISSING_VALIDATION_ERROR:
                result = "The check payment information is missing.";
                break;
            // Any key without a case of its own, including 0, gets this general message instead of
            // an error.
            default:
                result = "The work order is not valid.";
                break;
        }
        return result;
    }

    /**
     * Writes the session and its work to "<calculated shift id>.json" in the given folder of the
     * app's files, where the upload tasks read it. The file holds "datatables" in the form the
     * server sends its own data, with the same table and field names. isShiftComplete is stored
     * as the session's "Completed" field.
     *
     * @return The file name, also when the file could not be written.
     */
    public String writeShiftDataToJSONFile(ShiftSession session, String folder, boolean isShiftComplete) {
        // Built before the try, so the name is known for the log message and the return even when
        // a JSON or I/O step fails.
        String filename = Utils.getCalculatedShiftIdValue(session) + "." + Utils.JSON;
        // Locale.US keeps the digits ASCII whatever the device locale; a single S prints
        // milliseconds without padding, so 5 ms gives ".5" and 120 ms gives ".120".
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
        Database database = getDatabase();
        try {
            JSONArray datatables = new JSONArray();
            // Keeps insertion order and drops duplicates, so a signature used by the session and
            // by several time periods is written once, in first-seen order, starting with the
            // session's own.
            LinkedHashSet<Integer> signatureIds = new LinkedHashSet<>();
            signatureIds.add(session.getSignatureId());

            // The session table comes first in the file and has exactly one row.
            addDatatable(datatables, "ShiftSession").put(toJSONRow(dateFormat,
                    "ShiftSessionID", session.getId(), "AvailableShiftID", session.getShiftId(),
                    "DockID", session.getDockId(), "SupervisorID", session.getSupervisorId(),
                    "StartDate", session.getStartDate(), "EndDate", session.getEndDate(),
                    "Breaktime", session.getBreaktime(), "TimesheetComplete", session.isTimesheetComplete(),
                    "SignatureID", session.getSignatureId(), "DateCreated", session.getDateCreated(),
                    "Completed", isShiftComplete));

            // Comments are read for every session and filtered here by session id; rows of other
            // sessions are skipped.
            JSONArray comments = addDatatable(datatables, "Comments");
            for (ShiftComment comment : database.getShiftCommentManager().getAll()) {
                if (comment.getShiftSessionId() == session.getId()) {
                    comments.put(toJSONRow(dateFormat, "ShiftSessionID", comment.getShiftSessionId(),
                            "TypeID", comment.getTypeId() == null ? null : comment.getTypeId().getValue(),
                            "Comment", comment.getComment()));
                }
            }

            // Periods get a table of their own and are tied to their timecard through EmployeeID,
            // since they carry no timecard id.
            JSONArray timecards = addDatatable(datatables, "TimeCard");
            JSONArray timePeriods = addDatatable(datatables, "TimeCardPeriod");
            for (Timecard timecard : database.getTimecardManager().getAll()) {
                if (timecard.getShiftSessionId() == session.getId()) {
                    timecards.put(toJSONRow(dateFormat, "EmployeeID", timecard.getEmployeeId(),
                            "Hourly", timecard.isHourly(), "Comments", timecard.getComments(),
                            "IncentiveWeight", timecard.getIncentiveWeight()));
                    for (Timecard.TimePeriod period : database.getTimecardTimePeriodManager().getTimePeriods(timecard)) {
                        timePeriods.put(toJSONRow(dateFormat, "EmployeeID", timecard.getEmployeeId(),
                                "TimeIn", period.getTimeIn(), "TimeOut", period.getTimeOut(),
                                "StartSignatureID", period.getStartSignatureId(), "StopSignatureID", period.getStopSignatureId(),
                                "RefusedToSignIn", period.getRefusedToSignIn(), "RefusedToSignOut", period.getRefusedToSignOut()));
                        // Both period signatures are collected for the Signature table at the end;
                        // ids of 0 or below are dropped there.
                        signatureIds.add(period.getStartSignatureId());
                        signatureIds.add(period.getStopSignatureId());
                    }
                }
            }

            // All nine transaction tables are added before the loop, so each is in the file even
            // when the session has no groups.
            JSONArray groups = addDatatable(datatables, "TxGroup");
            JSONArray transactions = addDatatable(datatables, "TxInfo");
            JSONArray jobs = addDatatable(datatables, "TxJob");
            JSONArray serviceDataPoints = addDatatable(datatables, "TxServiceDataPoint");
            JSONArray jobDataPoints = addDatatable(datatables, "TxJobDataPoint");
            JSONArray paymentDataPoints = addDatatable(datatables, "TxPaymentDataPoint");
            JSONArray workCodes = addDatatable(datatables, "TxWorkCode");
            JSONArray laborers = addDatatable(datatables, "TxLaborer");
            JSONArray exceptions = addDatatable(datatables, "TxException");
            // Walks each group, then its transactions, then each transaction's child rows; only
            // transactions of the session's groups reach the file.
            for (TransactionGroup group : database.getTransactionGroupManager().getShiftSessionGroups(session)) {
                groups.put(toJSONRow(dateFormat, "TxGroupID", group.getId(),
                        "StatusID", group.getStatus() == null ? null : group.getStatus().getValue(),
                        "Completed", group.isComplete(), "GroupPayout", group.isGroupPayout(),
                        "GroupPricing", group.isGroupPricing(), "GroupRent", group.isGroupRent()));
                for (Transaction transaction : database.getTransactionManager().getTransactions(group)) {
                    transactions.put(toJSONRow(dateFormat, "TxInfoID", transaction.getId(),
                            "TxGroupID", transaction.getTransactionGroupId(),
                            "StatusID", transaction.getStatus() == null ? null : transaction.getStatus().getValue(),
                            "ScheduledTxInfoID", transaction.getScheduledTransactionId(),
                            "SupervisorID", transaction.getSupervisorId(), "ServiceID", transaction.getServiceId(),
                            "ServiceVersion", transaction.getServiceVersion(), "JobID", transaction.getJobId(),
                            "PricingModelID", transaction.getPricingModelId(),
                            "PaymentTypeID", transaction.getPaymentType() == null ? null : transaction.getPaymentType().getValue(),
                            "Charge", transaction.getCharge(), "OverrideCharge", transaction.getOverrideCharge(),
                            "OverrideReason", transaction.getOverrideReason(),
                            "TimeIn", transaction.getTimeIn(), "TimeOut", transaction.getTimeOut(),
                            "DownTimeStart", transaction.getDownTimeStart(), "DownTimeEnd", transaction.getDownTimeEnd(),
                            "DownTime", transaction.getDowntime(), "DockIn", transaction.getDockIn(),
                            "DockOut", transaction.getDockOut(), "GateIn", transaction.getGateIn(),
                            "GateOut", transaction.getGateOut(), "Completed", transaction.isComplete(),
                            "Flags", transaction.getFlags(), "OrigPercentComplete", transaction.getOriginalPercentComplete(),
                            "NewPercentComplete", transaction.getNewPercentComplete(),
                            "NumAddonReceipts", transaction.getAddonReceiptCount(),
                            "CombinedPrice", transaction.getCombinedPrice(), "Comments", transaction.getComments()));
                    for (TransactionJob job : database.getTransactionJobPersister().getByTransactionID(transaction.getId())) {
                        jobs.put(toJSONRow(dateFormat, "TxInfoID", job.getTransactionId(), "JobID", job.getJobId()));
                    }
                    // The three data point kinds share one four-column row layout through
                    // putDataPointRows.
                    putDataPointRows(serviceDataPoints, database.getTransactionServiceDataPointManager().getTransactionDataPoints(transaction));
                    putDataPointRows(jobDataPoints, database.getTransactionJobDataPointManager().getTransactionDataPoints(transaction));
                    putDataPointRows(paymentDataPoints, database.getTransactionPaymentDataPointManager().getTransactionDataPoints(transaction));
                    for (Transaction.WorkCode workCode : database.getTransactionWorkCodeManager().getWorkCodes(transaction)) {
                        workCodes.put(toJSONRow(dateFormat, "TxInfoID", workCode.getTransactionId(),
                                "WorkTierID", workCode.getWorkTierId(), "Code", workCode.getCode()));
                    }
                    for (Transaction.Laborer laborer : database.getTransactionLaborerManager().getLaborers(transaction)) {
                        laborers.put(toJSONRow(dateFormat, "TxInfoID", laborer.getTransactionId(),
                                "EmployeeID", laborer.getEmployeeId(), "Contribution", laborer.getContribution(),
                                "PayoutOverride", laborer.getPayoutOverride()));
                    }
                    for (TransactionException exception : database.getTransactionExceptionManager().getExceptions(transaction)) {
                        // TxInfoID comes from the loop's transaction, not from the exception.
                        exceptions.put(toJSONRow(dateFormat, "TxInfoID", transaction.getId(),
                                "TypeID", exception.getType() == null ? null : exception.getType().getValue(),
                                "Item", exception.getItem(), "ItemCount", exception.getItemCount(),
                                "FaultOfCarrier", exception.isFaultOfCarrier()));
                    }
                }
            }

            JSONArray centerServices = addDatatable(datatables, "CenterService");
            JSONArray centerServicePeriods = addDatatable(datatables, "CenterServiceTimePeriod");
            // Center services are found by session id, and their periods are tied back to them by
            // CenterServiceID.
            for (DistributionCenter.Service centerService : database.getDistributionCenterServiceManager().getAllCenterServicesByShift(session.getId())) {
                centerServices.put(toJSONRow(dateFormat, "CenterServiceID", centerService.getId(),
                        "ShiftSessionID", centerService.getShiftSessionId(), "ServiceID", centerService.getServiceId(),
                        "ServiceVersion", centerService.getServiceVersion(), "JobID", centerService.getJobId(),
                        "EmployeeID", centerService.getEmployeeId(), "UnitDataPointID", centerService.getUnitDataPointId(),
                        "UnitValue", centerService.getUnitValue(), "Wage", centerService.getWage(),
                        "Comments", centerService.getComments()));
                for (DistributionCenter.ServiceTimePeriod period : database.getDistributionCenterServiceTimePeriodManager().getTimePeriods(centerService)) {
                    centerServicePeriods.put(toJSONRow(dateFormat, "CenterServiceID", period.getDistributionCenterServiceId(),
                            "TimeIn", period.getTimeIn(), "TimeOut", period.getTimeOut()));
                }
            }

            JSONArray surveyResponses = addDatatable(datatables, "SatisfactionSurveyResponse");
            for (SatisfactionSurveyResponse response : database.getSatisfactionSurveyResponseManager().getAll()) {
                if (response.getShiftSessionId() == session.getId()) {
                    // This table uses lower-case field names, unlike the others; changing them
                    // changes the file's format.
                    surveyResponses.put(toJSONRow(dateFormat, "shift_session_id", response.getShiftSessionId(),
                            "question_id", response.getQuestionId(), "answer", response.getAnswer()));
                }
            }

            JSONArray signatures = addDatatable(datatables, "Signature");
            // Each Integer id is unboxed; ids of 0 or below are not looked up, and an id with no
            // stored signature adds no row.
            for (int signatureId : signatureIds) {
                Signature signature = signatureId > 0 ? database.getSignatureManager().get(signatureId) : null;
                if (signature != null) {
                    signatures.put(toJSONRow(dateFormat, "SignatureID", signature.getId(),
                            "Signed", signature.getEncodedSignature() != null, "Signature", signature.getEncodedSignature()));
                }
            }

            createFolder(folder);
            // FileWriter replaces any earlier file of the same name, and throws
            // FileNotFoundException, an IOException, when the directory does not exist.
            File file = new File(Environment.getExternalStorageDirectory()
                    + "/Android/data/com.tordavan.wsdm.client/files/" + folder, filename);
            FileWriter writer = new FileWriter(file);
            try {
                // The whole document is built in memory and written in one call, shaped as
                // {"datatables":[{"tablename":"ShiftSession","add":[row]}, ...]}.
                writer.write(new JSONObject().put("datatables", datatables).toString());
            } finally {
                // Closed in finally, so a failed write still releases the file.
                writer.close();
            }
        } catch (JSONException | IOException e) {
            // A failure here can leave the file missing or partly written; it is only logged, and
            // the caller still gets the name.
            Log.e(getClass().getSimpleName(), "Failed to write shift file " + filename, e);
        }
        return filename;
    }

    /**
     * Adds a table to the datatables array and returns its "add" rows.
     */
    private static JSONArray addDatatable(JSONArray datatables, String tablename) throws JSONException {
        JSONArray rows = new JSONArray();
        // Rows are put into the returned array after it has been added, which works because the
        // JSONObject keeps the array itself, not a copy.
        datatables.put(new JSONObject().put("tablename", tablename).put("add", rows));
        return rows;
    }

    /**
     * Builds a row from name/value pairs. Dates are formatted, and null values are left out.
     */
    private static JSONObject toJSONRow(DateFormat dateFormat, Object... namesAndValues) throws JSONException {
        JSONObject row = new JSONObject();
        // Reads the arguments two at a time and needs an even count: ("A", 1, "B", someDate) gives
        // A=1 and B as formatted date text.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            // Only Date values touch the format, so a null dateFormat is fine when no value is a
            // Date, as in putDataPointRows.
            if (value instanceof Date) {
                value = dateFormat.format((Date) value);
            }
            // Names must be Strings to pass the cast; put with a null value removes the key, which
            // is how null fields are left out, while a NaN or infinite Double throws JSONException
            // and stops the whole file.
            row.put((String) namesAndValues[i], value);
        }
        return row;
    }

    /**
     * Writes one row for each data point in the list, using the same four columns for all three
     * data point tables.
     */
    private static void putDataPointRows(JSONArray rows, List<? extends Transaction.DataPoint> dataPoints) throws JSONException {
        for (Transaction.DataPoint dataPoint : dataPoints) {
            rows.put(toJSONRow(null, "TxInfoID", dataPoint.getTransactionId(),
                    "DataPointID", dataPoint.getDataPointId(),
                    "DataPointOptionID", dataPoint.getDataPointOptionId(), "Value", dataPoint.getValue()));
        }
    }
}
