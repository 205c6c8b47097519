/*
 * Opens the app's SQLite file through Android's SQLiteOpenHelper and owns a large set of persister
 * objects, each built in the constructor with a reference back to this helper. The constructor
 * creates the persisters, links some of them to others through setters or constructor arguments,
 * and stamps a process-wide sync time. No table exists until the first getWritableDatabase or
 * getReadableDatabase call makes the platform run onCreate, which calls initializeTable on every
 * persister. Callers reach persisters through the getters and group writes with startTransaction
 * and endTransaction. clear backs the file up and then deletes every row on a worker thread, and
 * restoreBackupDatabase swaps that backup back in.
 */
package com.tordavan.wsdm.client.persist;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.tordavan.android.persist.sqlite.SQLiteUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every persister receives this helper in its constructor and keeps using it after this helper is
 * closed, so this object has to outlive all of them.
 */
public class Database extends SQLiteOpenHelper {

    /**
     * File name under the app's databases directory; makeBackupDatabase and restoreBackupDatabase
     * both derive the backup as DB_NAME + "_bak" in that same directory, so they find each other's
     * file only while both build the name from this constant.
     */
    private static final String DB_NAME = "wsdm_client";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a file with no stored
     * version gets onCreate, and a stored version lower than this gets onUpgrade, so raising it
     * sends existing installs through onUpgrade instead of onCreate.
     */
    private static final int DB_VERSION = 1;

    private AssetManager assetManager;
    /**
     * Used to resolve paths under the databases directory and to delete the database file; the
     * same Context also goes to the superclass constructor.
     */
    private Context context;

    /**
     * Every persister field is assigned exactly once, in the constructor, and afterwards only
     * read, so each getter returns the same instance for the life of this helper.
     */
    private JobPersister jobPersister;
    private AddonJobPersister addonJobPersister;
    private DataPointOptionPersister dataPointOptionPersister;
    private DataPointPersister dataPointPersister;
    private JobDataPointPersister jobDataPointPersister;
    private EmployeePersister employeePersister;
    private PayoutModelPersister payoutModelPersister;
    private PricingModelPersister pricingModelPersister;
    private PricingModelPolicyPersister pricingModelPolicyPersister;
    private PricePolicyPersister pricePolicyPersister;
    /**
     * priceTierPersister and pricingModelTierPersister are two separate PricingModelTierPersister
     * instances; getPriceTierManager and getPricingModelTierManager return different objects, and
     * onCreate calls initializeTable on both.
     */
    private PricingModelTierPersister priceTierPersister;
    private PricingModelTierUnitPersister priceTierUnitPersister;
    private PricingModelTierArgPersister priceTierArgPersister;
    private DockPersister dockPersister;
    private DistributionCenterPersister distributionCenterPersister;
    private ServicePersister servicePersister;
    private ServiceDataPointPersister serviceDataPointPersister;
    private PaymentTypeDataPointPersister paymentTypeDataPointPersister;
    private ShiftPersister shiftPersister;
    private ShiftSessionPersister shiftSessionPersister;
    private SignaturePersister signaturePersister;
    private TimecardPersister timecardPersister;
    private TimecardTimePeriodPersister timecardTimePeriodPersister;
    private TimecardHistoryPersister timecardHistoryPersister;
    private TransactionPersister transactionPersister;
    private TransactionExceptionPersister transactionExceptionPersister;
    private TransactionGroupPersister transactionGroupPersister;
    private WorkTierPersister workTierPersister;
    private WorkTierUnitPersister workTierUnitPersister;
    private RentModelPersister rentModelPersister;
    private DistributionCenterServicePersister distributionCenterServicePersister;
    private DistributionCenterServiceTimePeriodPersister distributionCenterServiceTimePeriodPersister;
    private PayoutScheduleLinePersister payoutScheduleLinePersister;
    private PayoutSchedulePersister payoutSchedulePersister;
    private PayoutSchedulePricingModelPersister payoutSchedulePricingModelPersister;
    private TransactionExceptionPhotoPersister transactionExceptionPhotoPersister;
    private TransactionJobDataPointPersister transactionJobDataPointPersister;
    private TransactionLaborerPersister transactionLaborerPersister;
    private TransactionPaymentDataPointPersister transactionPaymentDataPointPersister;
    private TransactionReceiptDataPointPersister transactionReceiptDataPointPersister;
    private TransactionReceiptPersister transactionReceiptPersister;
    private TransactionServiceDataPointPersister transactionServiceDataPointPersister;
    private TransactionSummaryPersister transactionSummaryPersister;
    private TransactionWorkCodePersister transactionWorkCodePersister;
    private PayoutModelTierPersister payoutModelTierPersister;
    private PayoutModelPolicyPersister payoutModelPolicyPersister;
    private PayoutModelTierArgPersister payoutModelTierArgPersister;
    private PayoutModelTierUnitPersister payoutModelTierUnitPersister;
    private PricingModelTierPersister pricingModelTierPersister;
    private RentModelTierArgPersister rentModelTierArgPersister;
    private RentModelTierPersister rentModelTierPersister;
    private RentModelTierUnitPersister rentModelTierUnitPersister;
    private ServiceDataPointConditionPersister serviceDataPointConditionPersister;
    private JobDataPointConditionPersister jobDataPointConditionPersister;
    private SatisfactionSurveyPersister satisfactionSurveyPersister;
    private SatisfactionSurveyAnswerPersister satisfactionSurveyAnswerPersister;
    private SatisfactionSurveyResponsePersister satisfactionSurveyResponsePersister;
    private TransactionJobPersister transactionJobPersister;
    private ShiftSignatureMappingPersister shiftSignatureMappingPersister;
    private ServicePricingModelMappingPersister servicePricingModelMappingPersister;
    private ServiceJobMappingPersister serviceJobMappingPersister;
    private ShiftSupervisorMappingPersister shiftSupervisorPersister;
    private ShiftCommentPersister shiftCommentPersister;

    private TimecardTimePeriodMappingPersister timecardTimePeriodMappingPersister;

    private TransactionJobMappingPersister transactionJobMappingPersister;

    private PricingModelRentModelMappingPersister pricingModelRentModelMappingPersister;

    private ServicePayoutModelMappingPersister servicePayoutModelMappingPersister;
    private ServiceRentModelMappingPersister serviceRentModelMappingPersister;

    /**
     * Built like the persisters from this helper alone, and reached through
     * getServicePaymentTypeMapper rather than a get...Manager name.
     */
    private ServicePaymentTypeMappingTableManager servicePaymentTypeMappingTableManager;

    /**
     * Milliseconds since the epoch, static, so one value is shared by every Database instance in
     * the process; it stays 0 until the first constructor call or updateLastSyncTime, and being
     * package-private it can also be written by other classes in this package.
     */
    static long lastSync = 0;

    /**
     * Only builds objects and records the sync time; the superclass constructor does not open the
     * file, so onCreate has not run yet when the persisters are made.
     */
    public Database(AssetManager assetManager, Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        this.assetManager = assetManager;
        this.context = context;

        this.jobPersister = new JobPersister(this);
        this.addonJobPersister = new AddonJobPersister(this);
        this.dataPointOptionPersister = new DataPointOptionPersister(this);
        // dataPointOptionPersister is passed into this constructor, so it must already be assigned
        // by the line above; swapping the two lines would pass null.
        this.dataPointPersister = new DataPointPersister(dataPointOptionPersister, this);
        this.jobDataPointPersister = new JobDataPointPersister(this);
        this.employeePersister = new EmployeePersister(this);
        this.payoutModelPersister = new PayoutModelPersister(this);
        this.pricingModelPersister = new PricingModelPersister(this);
        this.pricePolicyPersister = new PricePolicyPersister(this);
        this.pricingModelPolicyPersister = new PricingModelPolicyPersister(this);
        this.priceTierPersister = new PricingModelTierPersister(this);
        this.priceTierUnitPersister = new PricingModelTierUnitPersister(this);
        this.priceTierArgPersister = new PricingModelTierArgPersister(this);
        this.dockPersister = new DockPersister(this);
        // Same ordering rule: dockPersister is created on the line above so
        // DistributionCenterPersister receives a non-null reference.
        this.distributionCenterPersister = new DistributionCenterPersister(dockPersister, this);
        this.servicePersister = new ServicePersister(this);
        this.serviceDataPointPersister = new ServiceDataPointPersister(this);
        this.paymentTypeDataPointPersister = new PaymentTypeDataPointPersister(this);
        this.shiftPersister = new ShiftPersister(this);
        this.shiftSessionPersister = new ShiftSessionPersister(this);
        this.signaturePersister = new SignaturePersister(this);
        this.timecardPersister = new TimecardPersister(this);
        this.timecardTimePeriodPersister = new TimecardTimePeriodPersister(this);
        this.timecardHistoryPersister = new TimecardHistoryPersister(this);
        this.transactionPersister = new TransactionPersister(this);
        this.transactionExceptionPersister = new TransactionExceptionPersister(this);
        this.transactionGroupPersister = new TransactionGroupPersister(this);
        this.workTierPersister = new WorkTierPersister(this);
        this.workTierUnitPersister = new WorkTierUnitPersister(this);
        this.rentModelPersister = new RentModelPersister(this);
        this.distributionCenterServicePersister = new DistributionCenterServicePersister(this);
        this.distributionCenterServiceTimePeriodPersister = new DistributionCenterServiceTimePeriodPersister(this);
        this.payoutScheduleLinePersister = new PayoutScheduleLinePersister(this);
        this.payoutSchedulePersister = new PayoutSchedulePersister(this);
        this.payoutSchedulePricingModelPersister = new PayoutSchedulePricingModelPersister(this);
        this.transactionExceptionPhotoPersister = new TransactionExceptionPhotoPersister(this);
        this.transactionJobDataPointPersister = new TransactionJobDataPointPersister(this);
        this.transactionLaborerPersister = new TransactionLaborerPersister(this);
        this.transactionPaymentDataPointPersister = new TransactionPaymentDataPointPersister(this);
        this.transactionReceiptDataPointPersister = new TransactionReceiptDataPointPersister(this);
        this.transactionReceiptPersister = new TransactionReceiptPersister(this);
        this.transactionServiceDataPointPersister = new TransactionServiceDataPointPersister(this);
        this.transactionSummaryPersister = new TransactionSummaryPersister(this);
        this.transactionWorkCodePersister = new TransactionWorkCodePersister(this);
        this.payoutModelTierPersister = new PayoutModelTierPersister(this);
        this.payoutModelPolicyPersister = new PayoutModelPolicyPersister(this);
        this.payoutModelTierArgPersister = new PayoutModelTierArgPersister(this);
        this.payoutModelTierUnitPersister = new PayoutModelTierUnitPersister(this);
        this.pricingModelTierPersister = new PricingModelTierPersister(this);
        this.rentModelTierArgPersister = new RentModelTierArgPersister(this);
        this.rentModelTierPersister = new RentModelTierPersister(this);
        this.rentModelTierUnitPersister = new RentModelTierUnitPersister(this);
        this.serviceDataPointConditionPersister = new ServiceDataPointConditionPersister(this);
        this.jobDataPointConditionPersister = new JobDataPointConditionPersister(this);
        this.satisfactionSurveyPersister = new SatisfactionSurveyPersister(this);
        this.satisfactionSurveyAnswerPersister = new SatisfactionSurveyAnswerPersister(this);
        this.satisfactionSurveyResponsePersister = new SatisfactionSurveyResponsePersister(this);
        this.transactionJobPersister = new TransactionJobPersister(this);

        // These setters run after every object they pass has been created above, so each argument
        // is non-null; a new cross-link added here must follow the creation of both objects it
        // involves.
        timecardPersister.setTimecardTimePeriodPersister(timecardTimePeriodPersister);
        distributionCenterServicePersister.setDistributionCenterTimePeriodPersister(distributionCenterServiceTimePeriodPersister);
        transactionPersister.setServicePersister(servicePersister);
        transactionPersister.setEmployeePersister(employeePersister);
        transactionPersister.setJobPersister(jobPersister);
        transactionPersister.setPricingModelPersister(pricingModelPersister);
        serviceDataPointConditionPersister.setServiceDataPointPersister(serviceDataPointPersister);
        jobDataPointConditionPersister.setJobDataPointPersister(jobDataPointPersister);
        transactionExceptionPersister.setTransactionExceptionPhotoPersister(transactionExceptionPhotoPersister);
        jobPersister.setWorkTierPersister(workTierPersister);
        pricingModelPersister.setPricingModelPolicyPersister(pricingModelPolicyPersister);
        pricingModelPersister.setPricePolicyPersister(pricePolicyPersister);
        workTierPersister.setWorkTierUnitPersister(workTierUnitPersister);
        // transactionPersister receives five collaborators through setters: the service, employee,
        // job, pricing model and transaction group persisters.
        transactionPersister.setTransactionGroupPersister(transactionGroupPersister);

        servicePersister.setDataPointPersister(dataPointPersister);

        // Each of these takes two persisters as constructor arguments, so it is built only after
        // both of those exist and after the setter block has run.
        this.shiftSignatureMappingPersister = new ShiftSignatureMappingPersister(this, shiftPersister, signaturePersister);
        this.servicePricingModelMappingPersister = new ServicePricingModelMappingPersister(this, servicePersister, pricingModelPersister);
        this.serviceJobMappingPersister = new ServiceJobMappingPersister(this, servicePersister, jobPersister);
        this.shiftSupervisorPersister = new ShiftSupervisorMappingPersister(this, shiftPersister, employeePersister);
        // Unlike its neighbours, shiftCommentPersister takes only this helper.
        this.shiftCommentPersister = new ShiftCommentPersister(this);

        this.timecardTimePeriodMappingPersister = new TimecardTimePeriodMappingPersister(this, timecardTimePeriodPersister, signaturePersister);

        this.transactionJobMappingPersister = new TransactionJobMappingPersister(this, transactionPersister, jobPersister);

        this.pricingModelRentModelMappingPersister = new PricingModelRentModelMappingPersister(this, pricingModelPersister, rentModelPersister);

        this.servicePayoutModelMappingPersister = new ServicePayoutModelMappingPersister(this, servicePersister, payoutModelPersister);
        this.serviceRentModelMappingPersister = new ServiceRentModelMappingPersister(this, servicePersister, rentModelPersister);

        this.servicePaymentTypeMappingTableManager = new ServicePaymentTypeMappingTableManager(this);

        // Resets the static lastSync for the whole process, so constructing a second Database
        // moves the timestamp that every instance reports.
        updateLastSyncTime();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        this.jobPersister.initializeTable(false, sqLiteDatabase);
        this.addonJobPersister.initializeTable(false, sqLiteDatabase);
        this.dataPointOptionPersister.initializeTable(false, sqLiteDatabase);
        this.dataPointPersister.initializeTable(false, sqLiteDatabase);
        this.jobDataPointPersister.initializeTable(false, sqLiteDatabase);
        this.employeePersister.initializeTable(false, sqLiteDatabase);
        this.payoutModelPersister.initializeTable(false, sqLiteDatabase);
        this.pricingModelPersister.initializeTable(false, sqLiteDatabase);
        this.pricingModelPolicyPersister.initializeTable(false, sqLiteDatabase);
        this.pricePolicyPersister.initializeTable(false, sqLiteDatabase);
        this.priceTierPersister.initializeTable(false, sqLiteDatabase);
        this.priceTierUnitPersister.initializeTable(false, sqLiteDatabase);
        this.priceTierArgPersister.initializeTable(false, sqLiteDatabase);
        this.dockPersister.initializeTable(false, sqLiteDatabase);
        this.distributionCenterPersister.initializeTable(false, sqLiteDatabase);
        this.servicePersister.initializeTable(false, sqLiteDatabase);
        this.serviceDataPointPersister.initializeTable(false, sqLiteDatabase);
        this.paymentTypeDataPointPersister.initializeTable(false, sqLiteDatabase);
        this.shiftPersister.initializeTable(false, sqLiteDatabase);
        this.shiftSessionPersister.initializeTable(false, sqLiteDatabase);
        this.signaturePersister.initializeTable(false, sqLiteDatabase);
        this.timecardPersister.initializeTable(false, sqLiteDatabase);
        this.timecardTimePeriodPersister.initializeTable(false, sqLiteDatabase);
        this.timecardHistoryPersister.initializeTable(false, sqLiteDatabase);
        this.transactionPersister.initializeTable(false, sqLiteDatabase);
        this.transactionExceptionPersister.initializeTable(false, sqLiteDatabase);
        this.transactionGroupPersister.initializeTable(false, sqLiteDatabase);
        this.workTierPersister.initializeTable(false, sqLiteDatabase);
        this.workTierUnitPersister.initializeTable(false, sqLiteDatabase);
        this.rentModelPersister.initializeTable(false, sqLiteDatabase);
        this.distributionCenterServicePersister.initializeTable(false, sqLiteDatabase);
        this.distributionCenterServiceTimePeriodPersister.initializeTable(false, sqLiteDatabase);
        // serviceJobMappingPersister.initializeTable is also called again further down with the
        // other mapping persisters, so it runs twice in one onCreate.
        this.serviceJobMappingPersister.initializeTable(false, sqLiteDatabase);
        this.shiftCommentPersister.initializeTable(false, sqLiteDatabase);
        this.payoutScheduleLinePersister.initializeTable(false, sqLiteDatabase);
        this.payoutSchedulePersister.initializeTable(false, sqLiteDatabase);
        this.payoutSchedulePricingModelPersister.initializeTable(false, sqLiteDatabase);
        this.transactionExceptionPhotoPersister.initializeTable(false, sqLiteDatabase);
        this.transactionJobDataPointPersister.initializeTable(false, sqLiteDatabase);
        this.transactionLaborerPersister.initializeTable(false, sqLiteDatabase);
        this.transactionPaymentDataPointPersister.initializeTable(false, sqLiteDatabase);
        this.transactionReceiptDataPointPersister.initializeTable(false, sqLiteDatabase);
        this.transactionReceiptPersister.initializeTable(false, sqLiteDatabase);
        this.transactionServiceDataPointPersister.initializeTable(false, sqLiteDatabase);
        this.transactionSummaryPersister.initializeTable(false, sqLiteDatabase);
        this.transactionWorkCodePersister.initializeTable(false, sqLiteDatabase);
        this.payoutModelTierPersister.initializeTable(false, sqLiteDatabase);
        this.payoutModelPolicyPersister.initializeTable(false, sqLiteDatabase);
        this.payoutModelTierArgPersister.initializeTable(false, sqLiteDatabase);
        this.payoutModelTierUnitPersister.initializeTable(false, sqLiteDatabase);
        this.pricingModelTierPersister.initializeTable(false, sqLiteDatabase);
        this.rentModelTierArgPersister.initializeTable(false, sqLiteDatabase);
        this.rentModelTierPersister.initializeTable(false, sqLiteDatabase);
        this.rentModelTierUnitPersister.initializeTable(false, sqLiteDatabase);
        this.satisfactionSurveyPersister.initializeTable(false, sqLiteDatabase);
        this.satisfactionSurveyAnswerPersister.initializeTable(false, sqLiteDatabase);
        this.satisfactionSurveyResponsePersister.initializeTable(false, sqLiteDatabase);
        this.transactionJobPersister.initializeTable(false, sqLiteDatabase);

        // By this point every persister created before the setter block has had initializeTable
        // called; the rest are the persisters that take other persisters as constructor arguments,
        // the two condition persisters and the payment type table manager.
        servicePayoutModelMappingPersister.initializeTable(false, sqLiteDatabase);
        serviceRentModelMappingPersister.initializeTable(false, sqLiteDatabase);
        serviceDataPointConditionPersister.initializeTable(false, sqLiteDatabase);
        jobDataPointConditionPersister.initializeTable(false, sqLiteDatabase);

        shiftSignatureMappingPersister.initializeTable(false, sqLiteDatabase);
        servicePricingModelMappingPersister.initializeTable(false, sqLiteDatabase);
        serviceJobMappingPersister.initializeTable(false, sqLiteDatabase);
        shiftSupervisorPersister.initializeTable(false, sqLiteDatabase);

        timecardTimePeriodMappingPersister.initializeTable(false, sqLiteDatabase);
        transactionJobMappingPersister.initializeTable(false, sqLiteDatabase);
        pricingModelRentModelMappingPersister.initializeTable(false, sqLiteDatabase);

        // If any initializeTable call here or above throws, the exception leaves onCreate, the
        // helper rolls the creation transaction back, and none of these tables remain in the file.
        servicePaymentTypeMappingTableManager.initializeTable(false, sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Begins an exclusive transaction on the writable connection, which may first trigger onCreate
     * on a new file; Android ties the transaction to the calling thread, so the matching
     * endTransaction must be called on the same thread, exactly once per startTransaction.
     */
    public void startTransaction() {
        this.getWritableDatabase().beginTransaction();
    }

    /**
     * Marks success only when isSuccess is true; ending without that mark rolls back. With nested
     * calls, one inner endTransaction(false) makes the outermost transaction roll back even when
     * the outer call passes true.
     */
    public void endTransaction(boolean isSuccess) {
        if (isSuccess) {
            this.getWritableDatabase().setTransactionSuccessful();
        }

        this.getWritableDatabase().endTransaction();
    }

    /**
     * Reads the wall-clock time, so the value follows changes to the system clock and is not
     * guaranteed to increase between calls.
     */
    public static void updateLastSyncTime() {
        Database.lastSync = new Date().getTime();
    }

    /**
     * Returns 0 only if no Database has been constructed and updateLastSyncTime was never called
     * in this process.
     */
    public static long getLastSync() {
        return Database.lastSync;
    }

    /**
     * Returns the task without starting it; the caller must call execute, and an AsyncTask
     * instance can run only once, so each clear needs a new call to this method.
     * completionListener must be non-null, since both UI-thread callbacks call it without a check.
     */
    public AsyncTask<Void, Void, Boolean> clear(final DatabaseOperationCompletionListener completionListener) {
        return new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before doInBackground, so the listener is told before any
                // file work starts.
                completionListener.prepareForOperation();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Starts false so that a failed backup reports failure: when makeBackupDatabase
                // throws IOException, truncate is skipped and no rows are deleted. A SQLException
                // during deletion is handled inside truncate and arrives here as false.
                Boolean result = false;
                try {
                    // The backup is taken before any row is deleted; reversing these two calls
                    // would back up an already emptied database.
                    makeBackupDatabase();
                    result = truncate();
                } catch (IOException e) {
                    Log.e(this.getClass().getSimpleName(), "Failed to clear database.", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // Runs on the UI thread with doInBackground's result: true means every table was
                // emptied, false means the backup copy or a delete failed.
                completionListener.onOperationComplete(aBoolean);
            }
        };
    }

    /**
     * Replaces the live file with the copy made by makeBackupDatabase. close comes before the
     * delete so this helper holds no open handle on the file being deleted. deleteDatabase also
     * removes the file's journal companions. The next getWritableDatabase reopens from the
     * renamed file.
     */
    public boolean restoreBackupDatabase() {
        // The same name makeBackupDatabase writes, in the same directory as the live file, so the
        // rename below stays within one directory.
        File backupFile = this.context.getDatabasePath(DB_NAME + "_bak");
        // When no backup exists, the live database is left in place and false is returned.
        if (!backupFile.exists()) {
            return false;
        }
        this.close();
        // The live file is deleted before the rename; if the rename then fails, false is returned
        // with the live file already gone, and the next open creates a new file that onCreate
        // fills with empty tables.
        this.context.deleteDatabase(DB_NAME);
        // A successful rename consumes the backup, so each backup can be restored only once.
        return backupFile.renameTo(new File(backupFile.getParent(), DB_NAME));
    }

    /**
     * Like every getter below, returns the single instance made in the constructor, with no
     * creation or checks; names ending in Manager still return Persister types.
     */
    public JobPersister getJobManager() {
        return this.jobPersister;
    }

    public AddonJobPersister getAddonJobManager() {
        return this.addonJobPersister;
    }

    public DataPointPersister getDataPointManager() {
        return this.dataPointPersister;
    }

    public JobDataPointPersister getJobDataPointManager() {
        return this.jobDataPointPersister;
    }

    public DataPointOptionPersister getDataPointOptionManager() {
        return this.dataPointOptionPersister;
    }

    public EmployeePersister getEmployeeManager() {
        return this.employeePersister;
    }

    public PayoutModelPersister getPayoutModelManager() {
        return this.payoutModelPersister;
    }

    public PricingModelPersister getPricingModelManager() {
        return this.pricingModelPersister;
    }

    public PricePolicyPersister getPricePolicyManager() {
        return this.pricePolicyPersister;
    }

    public PricingModelPolicyPersister getPricingModelPolicyManager() {
        return this.pricingModelPolicyPersister;
    }

    /**
     * Returns priceTierPersister, a different PricingModelTierPersister instance from the one
     * getPricingModelTierManager returns.
     */
    public PricingModelTierPersister getPriceTierManager() {
        return this.priceTierPersister;
    }

    public PricingModelTierArgPersister getPriceTierArgManager() {
        return this.priceTierArgPersister;
    }

    public PricingModelTierUnitPersister getPriceTierUnitManager() {
        return this.priceTierUnitPersister;
    }

    public DistributionCenterPersister getDistributionCenterManager() {
        return this.distributionCenterPersister;
    }

    public ServicePersister getServiceManager() {
        return this.servicePersister;
    }

    /**
     * The only accessor for servicePaymentTypeMappingTableManager.
     */
    public ServicePaymentTypeMappingTableManager getServicePaymentTypeMapper() {
        return this.servicePaymentTypeMappingTableManager;
    }

    public PaymentTypeDataPointPersister getPaymentTypeDataPointManager() {
        return this.paymentTypeDataPointPersister;
    }

    public ServiceDataPointPersister getServiceDataPointManager() {
        return this.serviceDataPointPersister;
    }

    public ShiftPersister getShiftManager() {
        return this.shiftPersister;
    }

    public ShiftSupervisorMappingPersister getShiftSupervisorManager() {
        return this.shiftSupervisorPersister;
    }

    public DockPersister getDockManager() {
        return this.dockPersister;
    }

    public ShiftSessionPersister getShiftSessionManager() {
        return this.shiftSessionPersister;
    }

    public SignaturePersister getSignatureManager() {
        return this.signaturePersister;
    }

    public TimecardPersister getTimecardManager() {
        return this.timecardPersister;
    }

    public TimecardTimePeriodPersister getTimecardTimePeriodManager() {
        return this.timecardTimePeriodPersister;
    }

    public TimecardHistoryPersister getTimecardHistoryManager() {
        return this.timecardHistoryPersister;
    }

    public TransactionPersister getTransactionManager() {
        return this.transactionPersister;
    }

    public TransactionExceptionPersister getTransactionExceptionManager() {
        return this.transactionExceptionPersister;
    }

    public TransactionGroupPersister getTransactionGroupManager() {
        return this.transactionGroupPersister;
    }

    public WorkTierPersister getWorkTierManager() {
        return this.workTierPersister;
    }

    public WorkTierUnitPersister getWorkTierUnitManager() {
        return this.workTierUnitPersister;
    }

    public RentModelPersister getRentModelManager() {
        return this.rentModelPersister;
    }

    public ServicePricingModelMappingPersister getServicePricingModelMappingManager() {
        return this.servicePricingModelMappingPersister;
    }

    public ServiceJobMappingPersister getServiceJobMappingManager() {
        return this.serviceJobMappingPersister;
    }

    public DistributionCenterServicePersister getDistributionCenterServiceManager() {
        return this.distributionCenterServicePersister;
    }

    public DistributionCenterServiceTimePeriodPersister getDistributionCenterServiceTimePeriodManager() {
        return this.distributionCenterServiceTimePeriodPersister;
    }

    public PayoutScheduleLinePersister getPayoutScheduleLineManager() {
        return this.payoutScheduleLinePersister;
    }

    public PayoutSchedulePersister getPayoutScheduleManager() {
        return this.payoutSchedulePersister;
    }

    public PayoutSchedulePricingModelPersister getPayoutSchedulePricingModelManager() {
        return this.payoutSchedulePricingModelPersister;
    }

    public ShiftSignatureMappingPersister getShiftSignatureMappingManager() {
        return this.shiftSignatureMappingPersister;
    }

    /**
     * This getter and getTransactionJobPersister end in Persister instead of Manager, so searches
     * by the Manager pattern miss them.
     */
    public TimecardTimePeriodMappingPersister getTimecardTimePeriodMappingPersister() {
        return this.timecardTimePeriodMappingPersister;
    }

    public TransactionExceptionPhotoPersister getTransactionExceptionPhotoManager() {
        return this.transactionExceptionPhotoPersister;
    }

    public TransactionJobDataPointPersister getTransactionJobDataPointManager() {
        return this.transactionJobDataPointPersister;
    }

    public TransactionJobPersister getTransactionJobPersister() {
        return this.transactionJobPersister;
    }

    public TransactionJobMappingPersister getTransactionJobMappingManager() {
        return this.transactionJobMappingPersister;
    }

    public TransactionLaborerPersister getTransactionLaborerManager() {
        return this.transactionLaborerPersister;
    }

    public TransactionPaymentDataPointPersister getTransactionPaymentDataPointManager() {
        return this.transactionPaymentDataPointPersister;
    }

    public TransactionReceiptDataPointPersister getTransactionReceiptDataPointManager() {
        return this.transactionReceiptDataPointPersister;
    }

    public TransactionReceiptPersister getTransactionReceiptManager() {
        return this.transactionReceiptPersister;
    }

    public TransactionServiceDataPointPersister getTransactionServiceDataPointManager() {
        return this.transactionServiceDataPointPersister;
    }

    public TransactionSummaryPersister getTransactionSummaryManager() {
        return this.transactionSummaryPersister;
    }

    public TransactionWorkCodePersister getTransactionWorkCodeManager() {
        return this.transactionWorkCodePersister;
    }

    public ServiceRentModelMappingPersister getServiceRentModelMappingManager() {
        return this.serviceRentModelMappingPersister;
    }

    public PayoutModelTierPersister getPayoutModelTierManager() {
        return this.payoutModelTierPersister;
    }

    public PayoutModelPolicyPersister getPayoutModelPolicyManager() {
        return this.payoutModelPolicyPersister;
    }

    public PayoutModelTierArgPersister getPayoutModelTierArgManager() {
        return this.payoutModelTierArgPersister;
    }

    public PayoutModelTierUnitPersister getPayoutModelTierUnitManager() {
        return this.payoutModelTierUnitPersister;
    }

    public PricingModelRentModelMappingPersister getPricingModelRentModelMappingManager() {
        return this.pricingModelRentModelMappingPersister;
    }

    /**
     * Returns pricingModelTierPersister, not the priceTierPersister that getPriceTierManager
     * returns.
     */
    public PricingModelTierPersister getPricingModelTierManager() {
        return this.pricingModelTierPersister;
    }

    public RentModelTierArgPersister getRentModelTierArgManager() {
        return this.rentModelTierArgPersister;
    }

    public RentModelTierPersister getRentModelTierManager() {
        return this.rentModelTierPersister;
    }

    public RentModelTierUnitPersister getRentModelTierUnitManager() {
        return this.rentModelTierUnitPersister;
    }

    public ServicePayoutModelMappingPersister getServicePayoutModelMappingManager() {
        return this.servicePayoutModelMappingPersister;
    }

    public JobDataPointConditionPersister getJobDataPointConditionManager() {
        return this.jobDataPointConditionPersister;
    }

    public ServiceDataPointConditionPersister getServiceDataPointConditionManager() {
        return this.serviceDataPointConditionPersister;
    }

    public ShiftCommentPersister getShiftCommentManager() {
        return shiftCommentPersister;
    }

    public SatisfactionSurveyPersister getSatisfactionSurveyManager() {
        return this.satisfactionSurveyPersister;
    }

    public SatisfactionSurveyAnswerPersister getSatisfactionSurveyAnswerManager() {
        return this.satisfactionSurveyAnswerPersister;
    }

    public SatisfactionSurveyResponsePersister getSatisfactionSurveyResponseManager() {
        return this.satisfactionSurveyResponsePersister;
    }

    /**
     * Gathers every user table name from sqlite_master and closes the cursor, then deletes rows
     * from all of them inside one transaction, so the schema stays and either every table is
     * emptied or, on a SQLException, the rollback leaves all rows in place.
     */
    private boolean truncate() {

        boolean result = true;

        List<String> tables = new ArrayList<String>();

        Cursor cursor = this.getWritableDatabase().
                rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
        // With no tables, moveToFirst finds no row, isAfterLast is already true, the list stays
        // empty, and truncate returns true having deleted nothing.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Column 1 of sqlite_master is name (the columns are type, name, tbl_name, rootpage,
            // sql), and SELECT * keeps that order.
            String tableName = cursor.getString(1);
            // android_metadata holds the platform's locale row and sqlite_sequence holds
            // AUTOINCREMENT counters; skipping the latter means AUTOINCREMENT keys keep counting
            // up after a clear instead of restarting.
            if (!tableName.equals("android_metadata") &&
                    !tableName.equals("sqlite_sequence")) {
                tables.add(tableName);
            }
            cursor.moveToNext();
        }
        // Closed before the transaction starts, so no read cursor stays open on the connection
        // while rows are deleted.
        cursor.close();

        this.startTransaction();
        try {
            for (String tableName : tables) {
                // Each name is placed into the SQL unquoted; a DELETE with no WHERE removes all
                // rows but keeps the table, its indexes and its triggers.
                this.getWritableDatabase().execSQL("DELETE FROM " + tableName);
            }
        } catch (SQLException e) {
            // Example: with tables a and b, if the DELETE on b throws, result becomes false,
            // endTransaction(false) rolls back, and a keeps its rows as well.
            Log.e(this.getClass().getSimpleName(), "Failed to truncate tables.", e);
            result = false;
        }
        // Runs after the try in both outcomes, passing result so that success commits the deletes
        // and failure rolls them back.
        this.endTransaction(result);

        return result;
    }

    /**
     * Copies the live file to DB_NAME + "_bak" before clear deletes rows, giving
     * restoreBackupDatabase a file to bring back. When the live file does not exist, no backup is
     * made and no error is raised, so truncate still runs; an IOException from the copy propagates
     * to clear, which then skips truncate.
     */
    private void makeBackupDatabase() throws IOException {
        File dbFile = this.context.getDatabasePath(DB_NAME);
        if (dbFile.exists()) {
            // before truncation, make a backup copy
            File bkFile = this.context.getDatabasePath(DB_NAME + "_bak");
            // Any older backup is removed first, so only the state before the most recent clear
            // can be restored.
            if (bkFile.exists()) {
                bkFile.delete();
            }
            SQLiteUtils.copyDatabase(this.context, DB_NAME, DB_NAME + "_bak");
        }
    }

    /**
     * Callback pair for clear: prepareForOperation is called once before the background work and
     * onOperationComplete once after it, both on the UI thread.
     */
    public interface DatabaseOperationCompletionListener {
        void prepareForOperation();
        /**
         * isSuccess is the Boolean returned by doInBackground, unboxed; it is false when the
         * backup copy threw or any table delete failed.
         */
        void onOperationComplete(boolean isSuccess);
    }
}
