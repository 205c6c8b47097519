/*
 * Stores transaction-to-job links as TransactionJob records in the transaction_job table, with one
 * transaction id and one job id per row. Links can be listed or removed for one transaction id.
 * TransactionJobMappingPersister uses the same table and columns.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.TransactionJob;

import java.util.ArrayList;
import java.util.List;

public class TransactionJobPersister extends SQLitePersister<TransactionJob> {
    public static final String TABLE_NAME = "transaction_job";
    public static final String COLUMN_JOB_ID = "job_id";
    public static final String COLUMN_TRANSACTION_ID = "transaction_id";

    public TransactionJobPersister(Database database) {
        super(database);
    }

    public List<TransactionJob> getByTransactionID(long transactionId) {
        // For transaction id 9, the where clause is transaction_id = 9, and the list holds one
        // record per matching row.
        List<TransactionJob> transactionJobs = get(COLUMN_TRANSACTION_ID + " = " + transactionId);
        return transactionJobs;
    }

    public boolean removeAll(long transactionId) {
        boolean result = false;
        // Deletes every link of the transaction in one call. It returns true only if at least one
        // row was deleted, so false can also mean the transaction had no links.
        int count = remove(COLUMN_TRANSACTION_ID + " = " + transactionId);
        if (count > 0) result = true;
        return result;
    }

    @Override
    protected ContentValues toColumns(TransactionJob txJob) {
        ContentValues result = null;

        if (txJob != null) {
            result = new ContentValues();

            result.put(COLUMN_TRANSACTION_ID, txJob.getTransactionId());
            result.put(COLUMN_JOB_ID, txJob.getJobId());
        }

        return result;
    }

    @Override
    protected TransactionJob toObject(ContentValues contentValues) {
        TransactionJob result = null;

        if (contentValues != null) {
            // Both ids are read with getAsInteger to match the INTEGER columns declared in
            // getColumns.
            result = new TransactionJob();
            result.setTransactionId(contentValues.getAsInteger(COLUMN_TRANSACTION_ID));
            result.setJobId(contentValues.getAsInteger(COLUMN_JOB_ID));

        }

        return result;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_TRANSACTION_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_JOB_ID, "INTEGER"));
        return result;
    }
}
