/*
 * Maps Transaction objects to rows of the work_order table and back, and answers queries by shift
 * session, by group, for scheduled transactions filtered by date and dock, and a count of rows
 * with addon receipts. Dates are written as SQLite text through DateUtils and parsed back on read;
 * a date that fails to parse makes toObject return null for the whole row. setDependents fills in
 * the group, service, job, pricing model and supervisor through five companion persisters, which
 * must be injected through their setters first. filterScheduledTransactions repeats the scheduled
 * date and dock tests in memory on lists already loaded.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.util.Log;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.Dock;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.model.Status;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionGroup;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TransactionPersister extends SQLitePersister<Transaction> {

    /**
     * Also qualifies the id column in the dock join of getScheduledTransactions.
     */
    public static final String TABLE_NAME               = "work_order";
    public static final String COLUMN_TRANSACTION_GROUP_ID   = "transaction_group_id";
    public static final String COLUMN_SUPERVISOR_ID          = "supervisor_id";
    public static final String COLUMN_SCHEDULED_TRANSACTION_ID      = "scheduled_transaction_id";
    public static final String COLUMN_SERVICE_ID             = "service_id";
    public static final String COLUMN_SERVICE_VERSION        = "service_version";
    public static final String COLUMN_STATUS                 = "status";
    public static final String COLUMN_JOB_ID                 = "job_id";
    public static final String COLUMN_FLAGS         = "flags";
    public static final String COLUMN_PRICING_MODEL_ID       = "pricing_model_id";
    public static final String COLUMN_PAYMENT_TYPE_ID        = "payment_type_id";
    public static final String COLUMN_CHARGE                 = "charge";
    public static final String COLUMN_OVERRIDE_CHARGE        = "override_charge";
    public static final String COLUMN_OVERRIDE_REASON        = "override_reason";
    public static final String COLUMN_DOWNTIME               = "downtime";
    public static final String COLUMN_IS_COMPLETE            = "is_complete";
    public static final String COLUMN_ORIGINAL_PERCENT_COMPLETE       = "original_percent_complete";
    public static final String COLUMN_NEW_PERCENT_COMPLETE            = "new_percent_complete";
    public static final String COLUMN_COMMENTS               = "comments";
    public static final String COLUMN_ADDED_TO_TRANSACTION_ID     = "added_to_transaction_id";
    public static final String COLUMN_COMBINED_PRICE         = "combined_price";
    public static final String COLUMN_TIME_IN                = "time_in";
    public static final String COLUMN_TIME_OUT               = "time_out";
    public static final String COLUMN_DOWNTIME_START         = "down_time_start";
    public static final String COLUMN_DOWNTIME_END           = "down_time_end";
    public static final String COLUMN_ADDON_RECEIPT_COUNT    = "addon_receipt_count";
    public static final String COLUMN_INTERNAL_STATUS        = "internal_status";
    public static final String COLUMN_DOCK_IN        = "dock_in";
    public static final String COLUMN_DOCK_OUT       = "dock_out";
    public static final String COLUMN_GATE_IN        = "gate_in";
    public static final String COLUMN_GATE_OUT       = "gate_out";
    
    /**
     * Companion persisters read only by setDependents; each stays null until its setter is called.
     */
    private ServicePersister servicePersister;
    private EmployeePersister employeePersister;
    private JobPersister jobPersister;
    private PricingModelPersister pricingModelPersister;
    private TransactionGroupPersister transactionGroupPersister;
    
    public TransactionPersister(Database database) {
        super(database);
    }

    /**
     * Selects transactions whose group belongs to the session through a subquery on
     * transaction_group. For a session with id 5 the selection reads transaction_group_id IN
     * (SELECT id FROM transaction_group WHERE shift_session_id=5).
     */
    public List<Transaction> getTransactions(ShiftSession shiftSession){

        StringBuilder selection = new StringBuilder();
        selection.append(COLUMN_TRANSACTION_GROUP_ID)
                 .append(" IN (SELECT ").append("id")
                 .append(" FROM ").append("transaction_group")
                 .append(" WHERE ").append("shift_session_id")
                                   .append("=").append(shiftSession.getId())
                 .append(")");

        return get(selection.toString());
    }
    
    
    
    /**
     * Compares transaction_group_id directly with the group's id, e.g. transaction_group_id=12 for
     * group 12.
     */
    public List<Transaction> getTransactions(TransactionGroup tg){

        StringBuilder selection = new StringBuilder();
        selection.append(COLUMN_TRANSACTION_GROUP_ID).append("=").append(tg.getId());

        return get(selection.toString());
    }
    
    
    public List<Transaction> getScheduledTransactions(ShiftSession shiftSession, List<DataPoint> dataPoints, Dock dock, java.util.Date filterDate) {

        // Takes the first DataPoint coded DockID, if any; without one the dock join below is never
        // built.
        DataPoint dockDataPoint = null;
        for(DataPoint dp : dataPoints) {
            if (dp.getCode() == DataPoint.Code.DockID) {
                dockDataPoint = dp;
                break;
            }
        }
        
        // Scheduled transactions belong to groups without a shift session
        StringBuilder selection = new StringBuilder();
        selection.append(COLUMN_TRANSACTION_GROUP_ID)
                .append(" IN (SELECT ").append("id")
                .append(" FROM ").append("transaction_group")
                .append(" WHERE ").append("shift_session_id").append(" < 1");
        // The date bounds are appended before the subquery's closing parenthesis, so they join its
        // WHERE clause. Both ends come from filterDate with the time set to the start and the end
        // of that day, and BETWEEN keeps both ends.
        if (filterDate != null) {
            selection.append(" AND ").append(COLUMN_TIME_IN)
                     .append(" BETWEEN '").append(DateUtils.dateToSqlite(DateUtils.setTime(filterDate, 0,0,0,0))).append("'")
                     .append(" AND '").append(DateUtils.dateToSqlite(DateUtils.setTime(filterDate, 23,59,59,99))).append("'");
        }
        selection.append(")");
        
        // With both a dock and the DockID data point present, the inner join keeps only
        // transactions having a transaction_service_data_point row for that data point whose
        // data_point_option_id equals the dock's id; a transaction without such a row drops out.
        // With either missing the join string stays empty.
        StringBuilder dockJoin = new StringBuilder();
        if (dock != null && dockDataPoint != null) {
            dockJoin.append("INNER JOIN ")
                    .append("transaction_service_data_point").append(" AS dock ON dock.")
                    .append("transaction_id").append("=")
                    .append(TABLE_NAME).append(".").append("id")
                    .append(" AND dock.").append("data_point_id").append("=")
                    .append(dockDataPoint.getId())
                    .append(" AND dock.").append("data_point_option_id").append("=")
                    .append(dock.getId());
        }
        // The selection and the one-element join list go to the inherited get, with null and 0 as
        // the last two arguments.
        return get(selection.toString(),
                    Arrays.asList(dockJoin.toString()),
                    null,0);
    }

    
    /** Filters the given transaction list in memory for scheduled transactions on the given date and dock. */
    public List<Transaction> filterScheduledTransactions(ShiftSession shiftSession, List<TransactionGroup> txGroups, List<Transaction> txList, List<DataPoint> dataPoints, List<Transaction.ServiceDataPoint> txServiceDataPoints, Dock dock, Date filterDate) {

    	// Same DockID lookup as in getScheduledTransactions, so the in-memory test uses the same
    	// data point as the SQL join.
    	DataPoint dockDataPoint = null;
    	for(DataPoint dp : dataPoints) {
    		if (dp.getCode() == DataPoint.Code.DockID) {
    			dockDataPoint = dp;
    			break;
    		}
    	}
    
    	// Bounds are SQLite date strings for the start and end of filterDate's day. With no
    	// filterDate, bounds in the years 1970 and 2100 are built instead, so the date test passes
    	// any time_in between them.
    	String startTime = null;
    	String stopTime = null;
    	if (filterDate != null) {
    		startTime = DateUtils.dateToSqlite(DateUtils.setTime(filterDate, 0,0,0,0));
    		stopTime = DateUtils.dateToSqlite(DateUtils.setTime(filterDate, 23,59,59,99));
    	} else {
    		startTime = DateUtils.dateToSqlite(DateUtils.setDateTime(filterDate, 1970, 0,0,0,0,0,0));
    		stopTime = DateUtils.dateToSqlite(DateUtils.setDateTime(filterDate, 2100, 0,0,0,0,0,0));
    	}
    		
    	List<Transaction> tempScheduledTransactions = new ArrayList<Transaction>();
    	for (Transaction txinfo : txList) {
    		// Only transactions not assigned to a transaction group
    		if (txinfo.getTransactionGroupId() == 0) {
    			// Sqlite date strings are compared textually
    			Date time_in = txinfo.getTimeIn(); 
    			// Converted with the same dateToSqlite call as the bounds, so both sides of the
    			// comparison share one string format.
    			String time_in_str  = DateUtils.dateToSqlite(time_in);
   			
    			// Both bounds are inclusive: a time_in at noon on the filter date compares at or
    			// after startTime and at or before stopTime and passes, while one on the following
    			// day sorts after stopTime and fails.
    			int compareto1 = time_in_str.compareTo(startTime);
    			int compareto2 = time_in_str.compareTo(stopTime);
    			
    			if (compareto1 >= 0 && compareto2 <= 0) {
    			
    			// Test for Dock
    			if (dock != null && dockDataPoint != null) {
    				// Here a transaction passes when its dock data point holds the dock's id. The
    				// break adds each transaction at most once.
    				Long txinfoid = txinfo.getId();
    				Long dockDataPointId = dockDataPoint.getId();
    				for  (Transaction.ServiceDataPoint tsdp : txServiceDataPoints) {
    				    // A match needs this transaction's id, the dock data point's id, and a
    				    // stored value equal to the dock id as text, e.g. dock id 7 matches the
    				    // value "7". Unlike the SQL join, which checks data_point_option_id, this
    				    // test reads the value field.
    				    if (tsdp.getTransactionId() == txinfoid && tsdp.getDataPointId() == dockDataPointId
    				            && String.valueOf(dock.getId()).equals(tsdp.getValue())) {
    						tempScheduledTransactions.add(txinfo);
    						break;
    				    }
    				}
    			} else {
    				// Without a dock or a DockID data point, every transaction passing the group
    				// and date tests is kept.
    				tempScheduledTransactions.add(txinfo);
    			}
    		}
    		}
    	}

    	return tempScheduledTransactions;
    }
    
    
    /**
     * Counts rows whose addon_receipt_count is above zero; rows with a zero count are left out.
     */
    public long countAddonReceiptTransactions() {
        return count(COLUMN_ADDON_RECEIPT_COUNT+">0");
    }
    
    public void setTransactionGroupPersister(TransactionGroupPersister transactionGroupPersister) {
        this.transactionGroupPersister = transactionGroupPersister;
    }

    public void setServicePersister(ServicePersister servicePersister) {
        this.servicePersister = servicePersister;
    }

    public void setEmployeePersister(EmployeePersister employeePersister) {
        this.employeePersister = employeePersister;
    }

    public void setJobPersister(JobPersister jobPersister) {
        this.jobPersister = jobPersister;
    }

    public void setPricingModelPersister(PricingModelPersister pricingModelPersister) {
        this.pricingModelPersister = pricingModelPersister;
    }


    @Override
    protected ContentValues toColumns(Transaction transaction) {

        ContentValues result = null;

        if (transaction != null) {
            result = new ContentValues();
            result.put(COLUMN_TRANSACTION_GROUP_ID, transaction.getTransactionGroupId());
            result.put(COLUMN_SUPERVISOR_ID, transaction.getSupervisorId());
            result.put(COLUMN_SCHEDULED_TRANSACTION_ID, transaction.getScheduledTransactionId());
            result.put(COLUMN_SERVICE_ID, transaction.getServiceId());
            result.put(COLUMN_SERVICE_VERSION, transaction.getServiceVersion());
            result.put(COLUMN_TIME_IN, DateUtils.dateToSqlite(transaction.getTimeIn()));
            result.put(COLUMN_TIME_OUT, DateUtils.dateToSqlite(transaction.getTimeOut()));
            result.put(COLUMN_DOWNTIME_START, DateUtils.dateToSqlite(transaction.getDownTimeStart()));
            result.put(COLUMN_DOWNTIME_END, DateUtils.dateToSqlite(transaction.getDownTimeEnd()));
            result.put(COLUMN_DOCK_IN, DateUtils.dateToSqlite(transaction.getDockIn()));
            result.put(COLUMN_DOCK_OUT, DateUtils.dateToSqlite(transaction.getDockOut()));
            result.put(COLUMN_GATE_IN, DateUtils.dateToSqlite(transaction.getGateIn()));
            result.put(COLUMN_GATE_OUT, DateUtils.dateToSqlite(transaction.getGateOut()));
            result.put(COLUMN_JOB_ID, transaction.getJobId());
            result.put(COLUMN_PRICING_MODEL_ID, transaction.getPricingModelId());
            // Payment type is stored as its getPaymentTypeInt value only when set; otherwise the
            // key is absent from the ContentValues, and toObject then leaves the payment type
            // unset.
            if (transaction.getPaymentType() != null) {
                result.put(COLUMN_PAYMENT_TYPE_ID, transaction.getPaymentTypeInt());
            }
            result.put(COLUMN_CHARGE, transaction.getCharge());
            result.put(COLUMN_OVERRIDE_CHARGE, transaction.getOverrideCharge());
            result.put(COLUMN_OVERRIDE_REASON, transaction.getOverrideReason());
            result.put(COLUMN_DOWNTIME, transaction.getDowntime());
            // A boolean goes into the INTEGER is_complete column; toObject reads it back with
            // getAsBoolean.
            result.put(COLUMN_IS_COMPLETE, transaction.isComplete());
            result.put(COLUMN_FLAGS, transaction.getFlags());
            result.put(COLUMN_ORIGINAL_PERCENT_COMPLETE, transaction.getOriginalPercentComplete());
            result.put(COLUMN_NEW_PERCENT_COMPLETE, transaction.getNewPercentComplete());
            result.put(COLUMN_COMMENTS, transaction.getComments());
            result.put(COLUMN_ADDED_TO_TRANSACTION_ID, transaction.getAddedToTransactionId());
            result.put(COLUMN_ADDON_RECEIPT_COUNT, transaction.getAddonReceiptCount());
            result.put(COLUMN_COMBINED_PRICE, transaction.getCombinedPrice());
            // Status is stored as its getValue integer only when non-null, and toObject maps it
            // back with Status.valueOf.
            if (transaction.getStatus() != null) {
                result.put(COLUMN_STATUS, transaction.getStatus().getValue());
            }
            result.put(COLUMN_INTERNAL_STATUS, transaction.getInternalStatus());
        }

        return result;
    }

    @Override
    protected Transaction toObject(ContentValues contentValues) {
        
        Transaction result = null;
        if (contentValues != null) {
            result = new Transaction();
            result.setTransactionGroupId(contentValues.getAsInteger(COLUMN_TRANSACTION_GROUP_ID));
            result.setSupervisorId(contentValues.getAsInteger(COLUMN_SUPERVISOR_ID));
            result.setScheduledTransactionId(contentValues.getAsInteger(COLUMN_SCHEDULED_TRANSACTION_ID));
            result.setServiceId(contentValues.getAsInteger(COLUMN_SERVICE_ID));
            result.setServiceVersion(contentValues.getAsInteger(COLUMN_SERVICE_VERSION));
            result.setJobId(contentValues.getAsInteger(COLUMN_JOB_ID));
            result.setPricingModelId(contentValues.getAsInteger(COLUMN_PRICING_MODEL_ID));
            if (contentValues.get(COLUMN_PAYMENT_TYPE_ID) != null) {
                result.setPaymentType(Service.PaymentType.valueOf(contentValues.getAsInteger(COLUMN_PAYMENT_TYPE_ID).intValue()));
            }
            result.setCharge(contentValues.getAsInteger(COLUMN_CHARGE));
            result.setOverrideCharge(contentValues.getAsInteger(COLUMN_OVERRIDE_CHARGE));
            result.setOverrideReason(contentValues.getAsString(COLUMN_OVERRIDE_REASON));
            result.setDowntime(contentValues.getAsInteger(COLUMN_DOWNTIME));
            result.setComplete(contentValues.getAsBoolean(COLUMN_IS_COMPLETE));
            result.setFlags(contentValues.getAsInteger(COLUMN_FLAGS));
            result.setOriginalPercentComplete(contentValues.getAsInteger(COLUMN_ORIGINAL_PERCENT_COMPLETE));
            result.setNewPercentComplete(contentValues.getAsInteger(COLUMN_NEW_PERCENT_COMPLETE));
            result.setComments(contentValues.getAsString(COLUMN_COMMENTS));
            result.setAddedToTransactionId(contentValues.getAsInteger(COLUMN_ADDED_TO_TRANSACTION_ID));
            result.setCombinedPrice(contentValues.getAsInteger(COLUMN_COMBINED_PRICE));
            result.setAddonReceiptCount(contentValues.getAsInteger(COLUMN_ADDON_RECEIPT_COUNT));
            if (contentValues.get(COLUMN_STATUS) != null) {
                result.setStatus(Status.valueOf(contentValues.getAsInteger(COLUMN_STATUS).intValue()));
            }
            result.setInternalStatus(contentValues.getAsInteger(COLUMN_INTERNAL_STATUS));


            // All eight dates are parsed in one try block. If any throws ParseException, the
            // partly built Transaction is discarded, result becomes null and the error is logged
            // under this class's simple name.
            try {
                result.setTimeIn(DateUtils.dateFromSqlite(contentValues.getAsString(COLUMN_TIME_IN)));
                result.setTimeOut(DateUtils.dateFromSqlite(contentValues.getAsString(COLUMN_TIME_OUT)));
                result.setDownTimeStart(DateUtils.dateFromSqlite(contentValues.getAsString(COLUMN_DOWNTIME_START)));
                result.setDownTimeEnd(DateUtils.dateFromSqlite(contentValues.getAsString(COLUMN_DOWNTIME_END)));
                result.setDockIn(DateUtils.dateFromSqlite(contentValues.getAsString(COLUMN_DOCK_IN)));
                result.setDockOut(DateUtils.dateFromSqlite(contentValues.getAsString(COLUMN_DOCK_OUT)));
                result.setGateIn(DateUtils.dateFromSqlite(contentValues.getAsString(COLUMN_GATE_IN)));
                result.setGateOut(DateUtils.dateFromSqlite(contentValues.getAsString(COLUMN_GATE_OUT)));

            } catch(ParseException e) {
                result = null;
                Log.e(getClass().getSimpleName(), "Failed to pull ShiftSession date from database.", e);
            }

        }

        return result;
    }
    
    
    @Override
    protected void setDependents(Transaction transaction) {

        transaction.setTransactionGroup(transactionGroupPersister.get(transaction.getTransactionGroupId()));
        transaction.setService(servicePersister.get(transaction.getServiceId()));
        transaction.setJob(jobPersister.get(transaction.getJobId()));
        transaction.setPricingModel(pricingModelPersister.get(transaction.getPricingModelId()));
        transaction.setSupervisor(employeePersister.get(transaction.getSupervisorId()));
    }
    
    
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_TRANSACTION_GROUP_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_SUPERVISOR_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_SCHEDULED_TRANSACTION_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_SERVICE_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_SERVICE_VERSION, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_JOB_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_FLAGS, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_PRICING_MODEL_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_PAYMENT_TYPE_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_CHARGE, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_OVERRIDE_CHARGE, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_OVERRIDE_REASON, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_DOWNTIME, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_IS_COMPLETE, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_ORIGINAL_PERCENT_COMPLETE, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_NEW_PERCENT_COMPLETE, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_COMMENTS, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_ADDED_TO_TRANSACTION_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_COMBINED_PRICE, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_TIME_IN, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_TIME_OUT, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_DOWNTIME_START, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_DOWNTIME_END, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_STATUS, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_ADDON_RECEIPT_COUNT, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_INTERNAL_STATUS, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_DOCK_IN, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_DOCK_OUT, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_GATE_IN, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_GATE_OUT, "TEXT"));
        return result;
    }
    
}
