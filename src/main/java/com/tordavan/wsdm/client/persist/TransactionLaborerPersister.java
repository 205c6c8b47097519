/*
 * Maps Transaction.Laborer objects to rows of the transaction_laborer table and back, and finds or
 * deletes the laborers of one transaction. Both of those key on the transaction_id column, and
 * both skip the database when the transaction has no id yet.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Transaction;

import java.util.ArrayList;
import java.util.List;

public class TransactionLaborerPersister extends SQLitePersister<Transaction.Laborer> {

    public static final String COLUMN_TRANSACTION_ID = "transaction_id";
    public static final String COLUMN_EMPLOYEE_ID    = "employee_id";
    public static final String COLUMN_CONTRIBUTION   = "contribution";
    public static final String COLUMN_PAYOUT_OVERRIDE= "payout_override";

    
    public TransactionLaborerPersister(Database database) {
        super(database);
    }
    
    /**
     * Returns the laborers stored for the transaction, or an empty list when its id is null, so an
     * unsaved transaction yields no rows instead of a query on a null id.
     */
    public List<Transaction.Laborer> getLaborers(Transaction transaction)
    {
        List<Transaction.Laborer> laborers = new ArrayList<Transaction.Laborer>();
        if (transaction.getId() != null) {
            laborers = get(COLUMN_TRANSACTION_ID+"="+transaction.getId());
        }
        return laborers;
    }


    /**
     * Deletes every laborer row whose transaction_id equals the transaction's id; with a null id
     * nothing is removed.
     */
    public void removeLaborers(Transaction transaction) {

        if (transaction.getId() != null) {
            remove(COLUMN_TRANSACTION_ID+"="+transaction.getId());
        }
    }
    
    @Override
    protected ContentValues toColumns(Transaction.Laborer laborer) {

        ContentValues result = null;
        if (laborer != null) {
            result = new ContentValues();
            result.put(COLUMN_TRANSACTION_ID, laborer.getTransactionId());
            result.put(COLUMN_EMPLOYEE_ID, laborer.getEmployeeId());
            result.put(COLUMN_CONTRIBUTION, laborer.getContribution());
            result.put(COLUMN_PAYOUT_OVERRIDE, laborer.getPayoutOverride());
        }

        return result;
    }

    @Override
    protected Transaction.Laborer toObject(ContentValues contentValues) {
        
        Transaction.Laborer result = null;
        if (contentValues != null) {
            result = new Transaction.Laborer();
            result.setTransactionId(contentValues.getAsInteger(COLUMN_TRANSACTION_ID));
            result.setEmployeeId(contentValues.getAsInteger(COLUMN_EMPLOYEE_ID));
            result.setContribution(contentValues.getAsInteger(COLUMN_CONTRIBUTION));
            result.setPayoutOverride(contentValues.getAsInteger(COLUMN_PAYOUT_OVERRIDE));
        }

        return result;
    }

    @Override
    public String getTableName() {
        return "transaction_laborer";
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_TRANSACTION_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_EMPLOYEE_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_CONTRIBUTION, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_PAYOUT_OVERRIDE, "INTEGER"));
        return result;
    }

}
