/*
 * Persists work codes, each linking a transaction id and a work tier id to a code string. The
 * one-argument getWorkCodes overloads delegate to the two-argument form, which builds a where
 * clause from whichever of the transaction and the work tier carries an id. toColumns, toObject
 * and getColumns share the same three column names with the base SQLitePersister.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.WorkTier;

import java.util.ArrayList;
import java.util.List;

public class TransactionWorkCodePersister extends SQLitePersister<Transaction.WorkCode> {

    private static final String TABLE_NAME = "transaction_work_code";

    public static final String COLUMN_TRANSACTION_ID = "transaction_id";
    public static final String COLUMN_WORK_TIER_ID = "work_tier_id";
    public static final String COLUMN_CODE = "code";

    public TransactionWorkCodePersister(Database database) {
        super(database);
    }

    public List<Transaction.WorkCode> getWorkCodes(Transaction transaction) {
        // Passes a null tier, so only the transaction condition can apply.
        return getWorkCodes(transaction, null);
    }

    public List<Transaction.WorkCode> getWorkCodes(WorkTier workTier) {
        // Passes a null transaction, so only the tier condition can apply.
        return getWorkCodes(null, workTier);
    }

    /**
     * Worked cases: transaction 5 with tier 2 gives transaction_id=5 AND work_tier_id=2. Tier 2
     * alone gives work_tier_id=2. With neither id the string stays empty and goes to get as is.
     */
    public List<Transaction.WorkCode> getWorkCodes(Transaction transaction, WorkTier workTier) {
        StringBuilder where = new StringBuilder();
        if (transaction != null && transaction.getId() != null) {
            where.append(COLUMN_TRANSACTION_ID).append("=").append(transaction.getId());
        }
        if (workTier != null && workTier.getId() != null) {
            // AND is added only when a transaction condition is already present, so a filter on
            // the tier alone does not start with AND.
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(COLUMN_WORK_TIER_ID).append("=").append(workTier.getId());
        }
        return get(where.toString());
    }

    @Override
    protected ContentValues toColumns(Transaction.WorkCode code) {
        // A null work code gives null values.
        ContentValues result = null;
        if (code != null) {
            result = new ContentValues();
            result.put(COLUMN_TRANSACTION_ID, code.getTransactionId());
            result.put(COLUMN_WORK_TIER_ID, code.getWorkTierId());
            result.put(COLUMN_CODE, code.getCode());
        }
        return result;
    }

    @Override
    protected Transaction.WorkCode toObject(ContentValues contentValues) {
        Transaction.WorkCode result = null;
        if (contentValues != null) {
            result = new Transaction.WorkCode();
            // getAsInteger returns null for an empty column, so the ids may be set to null.
            result.setTransactionId(contentValues.getAsInteger(COLUMN_TRANSACTION_ID));
            result.setWorkTierId(contentValues.getAsInteger(COLUMN_WORK_TIER_ID));
            result.setCode(contentValues.getAsString(COLUMN_CODE));
        }
        return result;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected List<Column> getColumns() {
        List<Column> result = new ArrayList<Column>();

        // The two ids are INTEGER and the code is TEXT, matching the keys used in toColumns and
        // toObject.
        result.add(new Column(COLUMN_TRANSACTION_ID, "INTEGER"));
        result.add(new Column(COLUMN_WORK_TIER_ID, "INTEGER"));
        result.add(new Column(COLUMN_CODE, "TEXT"));

        return result;
    }
}
