package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps Transaction.TransactionDataPoint objects to rows of a transaction data point table. Each
 * row belongs to one transaction through transaction_id. Subclasses name the table and create the
 * instances, and may add columns.
 */
public abstract class BaseTransactionDataPointPersister<T extends Transaction.TransactionDataPoint> extends SQLitePersister<T>
        implements TransactionDataPointPersister<T> {

    public static final String COLUMN_TRANSACTION_ID = "transaction_id";
    public static final String COLUMN_DATA_POINT_ID = "data_point_id";
    public static final String COLUMN_DATA_POINT_OPTION_ID = "data_point_option_id";
    public static final String COLUMN_VALUE = "value";

    protected BaseTransactionDataPointPersister(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }

    /**
     * Creates the instance for a row, reading any subclass columns. toObject sets the shared
     * fields afterwards.
     */
    protected abstract T toDataPoint(ContentValues contentValues);

    @Override
    public List<T> getTransactionDataPoints(Transaction transaction) {
        return getWithArgs(COLUMN_TRANSACTION_ID + "=?", String.valueOf(transaction.getId()));
    }

    /**
     * Same as getTransactionDataPoints.
     */
    public List<T> getDataPoints(Transaction transaction) {
        return getTransactionDataPoints(transaction);
    }

    /**
     * Returns the transaction's value for the data point, or null when it has none.
     */
    @Override
    public T getTransactionDataPoint(Transaction transaction, DataPoint dataPoint) {
        List<T> matches = getWithArgs(COLUMN_TRANSACTION_ID + "=? AND " + COLUMN_DATA_POINT_ID + "=?",
                String.valueOf(transaction.getId()), String.valueOf(dataPoint.getId()));
        return matches.isEmpty() ? null : matches.get(0);
    }

    @Override
    protected ContentValues toColumns(T dp) {
        // A null data point gives null values. Every key written here must match a column in
        // getColumns and a key read in toObject.
        ContentValues result = null;
        if (dp != null) {
            result = new ContentValues();
            result.put(COLUMN_TRANSACTION_ID, dp.getTransactionId());
            result.put(COLUMN_DATA_POINT_ID, dp.getDataPointId());
            result.put(COLUMN_DATA_POINT_OPTION_ID, dp.getDataPointOptionId());
            result.put(COLUMN_VALUE, dp.getValue());
        }
        return result;
    }

    @Override
    protected T toObject(ContentValues contentValues) {
        T result = null;
        if (contentValues != null) {
            result = toDataPoint(contentValues);
            result.setTransactionId(contentValues.getAsInteger(COLUMN_TRANSACTION_ID));
            result.setDataPointId(contentValues.getAsInteger(COLUMN_DATA_POINT_ID));
            result.setDataPointOptionId(contentValues.getAsInteger(COLUMN_DATA_POINT_OPTION_ID));
            result.setValue(contentValues.getAsString(COLUMN_VALUE));
        }
        return result;
    }

    /**
     * Returns a new, mutable list, so subclasses can add their own columns to it.
     */
    @Override
    protected List<Column> getColumns() {
        List<Column> result = new ArrayList<Column>();
        result.add(new Column(COLUMN_TRANSACTION_ID, "INTEGER"));
        result.add(new Column(COLUMN_DATA_POINT_ID, "INTEGER"));
        result.add(new Column(COLUMN_DATA_POINT_OPTION_ID, "INTEGER"));
        result.add(new Column(COLUMN_VALUE, "TEXT"));
        return result;
    }
}
