/*
 * Stores the job data points of transactions by adding a job_id column to the columns and row
 * values that the base transaction data point persister provides. Points can be looked up for one
 * transaction and job together. removeAll clears one transaction's points from both a caller's
 * list and the table.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.Transaction;

import java.util.ArrayList;
import java.util.List;

public class TransactionJobDataPointPersister extends BaseTransactionDataPointPersister<Transaction.JobDataPoint> {
    public static final String COLUMN_JOB_ID = "job_id";

    public TransactionJobDataPointPersister(Database database) {
        super(database);
    }

    public List<Transaction.JobDataPoint> getJobDataPoints(Transaction transaction, Job job) {
        // For transaction 5 and job 2, the clause reads transaction_id=5 AND job_id=2.
        return get("transaction_id" + "=" + transaction.getId() + " AND " + COLUMN_JOB_ID + "=" + job.getId());
    }


    /**
     * Removes every point of the given transaction from the caller's list in place, then deletes
     * that transaction's rows. Only the table decides the result: it is true if at least one row
     * was deleted. For points of transactions 5, 5 and 8 and the id 5, the list keeps only the
     * point for 8.
     */
    public boolean removeAll(long transactionId, List<Transaction.JobDataPoint> allTransactionJobDataPoints){

        //drop this transaction's points from the in-memory list as well as from the table
        List<Transaction.JobDataPoint> itemsToRemove = new ArrayList<>();
        for(Transaction.JobDataPoint jdp: allTransactionJobDataPoints){
            if(jdp.getTransactionId()==transactionId){
                itemsToRemove.add(jdp);
            }
        }
        allTransactionJobDataPoints.removeAll(itemsToRemove);

        boolean result = false;
        int count = remove("transaction_id" + " = " + transactionId);
        if (count > 0) result = true;
        return result;
    }

    @Override
    protected ContentValues toColumns(Transaction.JobDataPoint jobDataPoint) {
        ContentValues result = null;

        if (jobDataPoint != null) {
            // Starts from the base class's row and adds the job id.
            result = super.toColumns(jobDataPoint);
            result.put(COLUMN_JOB_ID, jobDataPoint.getJobId());
        }

        return result;
    }

    @Override
    public String getTableName() {
        return "transaction_job_data_point";
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        // Appends to the list the base class returns, so that list must be modifiable.
        List<SQLiteTableManager.Column> result = super.getColumns();

        result.add(new SQLiteTableManager.Column(COLUMN_JOB_ID, "INTEGER"));

        return result;
    }

    @Override
    protected Transaction.JobDataPoint toDataPoint(ContentValues contentValues) {
        Transaction.JobDataPoint result = null;

        if (contentValues != null) {
            // Only job_id is read here.
            result = new Transaction.JobDataPoint();
            result.setJobId(contentValues.getAsInteger(COLUMN_JOB_ID));
        }

        return result;
    }
}
