/*
 * Links transactions to jobs through the two-column transaction_job table, using the generic
 * one-to-many mapping base with the transaction as the primary side and the job as the secondary
 * side. Rows are turned back into objects by looking up each id through the transaction and job
 * persisters given to the constructor. The table name and columns match those of
 * TransactionJobPersister, so both classes work on the same rows.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.Transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TransactionJobMappingPersister extends OneToManyMappingPersister<Transaction,Job>{
    public static final String TABLE_NAME = "transaction_job";
    public static final String COLUMN_TRANSACTION_ID = "transaction_id";
    public static final String COLUMN_JOB_ID = "job_id";

    private TransactionPersister transactionPersister;
    private JobPersister jobPersister;

    public TransactionJobMappingPersister(SQLiteOpenHelper databaseHelper, TransactionPersister transactionPersister, JobPersister jobPersister) {
        super(databaseHelper);
        this.transactionPersister = transactionPersister;
        this.jobPersister = jobPersister;
    }

    @Override
    protected String getPrimaryColumn() {
        return COLUMN_TRANSACTION_ID;
    }

    @Override
    protected String getSecondaryColumn() {
        return COLUMN_JOB_ID;
    }

    @Override
    protected Transaction toPrimaryObject(ContentValues contentValues) {

        // Each row read back triggers a separate lookup by id in the transaction persister, and
        // likewise in the job persister for the other side.
        return transactionPersister.get(contentValues.getAsInteger(COLUMN_TRANSACTION_ID));
    }

    @Override
    protected Job toSecondaryObject(ContentValues contentValues) {

        return jobPersister.get(contentValues.getAsInteger(COLUMN_JOB_ID));
    }


    @Override
    protected Collection<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();

        result.add(new SQLiteTableManager.Column(COLUMN_TRANSACTION_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_JOB_ID, "INTEGER"));
        return result;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
