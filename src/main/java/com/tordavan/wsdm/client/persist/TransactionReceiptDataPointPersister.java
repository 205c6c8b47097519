/*
 * Maps receipt data points to and from rows of one SQLite table through the inherited
 * SQLitePersister, which uses toColumns, toObject, getColumns and getTableName. toColumns and
 * toObject read and write the same four column names, and getColumns declares them with their SQL
 * types, so a new field has to be added in all three. getReceiptDataPoints selects rows by receipt
 * id, and TransactionReceiptPersister calls it to fill each receipt's data points.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.Transaction.ReceiptDataPoint;

import java.util.ArrayList;
import java.util.List;

public class TransactionReceiptDataPointPersister extends SQLitePersister<ReceiptDataPoint> {

    public static final String TABLE_NAME = "transaction_receipt_data_point";

    public static final String COLUMN_RECEIPT_ID = "receipt_id";
    public static final String COLUMN_DATA_POINT_ID = "data_point_id";
    public static final String COLUMN_DATA_POINT_OPTION_ID = "data_point_option_id";
    public static final String COLUMN_VALUE = "value";

    public TransactionReceiptDataPointPersister(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }

    public List<Transaction.ReceiptDataPoint> getReceiptDataPoints(Transaction.Receipt receipt) {
        // The where clause is built by concatenating the receipt id, for example receipt_id=42.
        // The receipt must be non-null, or getId throws NullPointerException.
        return get(COLUMN_RECEIPT_ID + "=" + receipt.getId());
    }

    @Override
    protected ContentValues toColumns(ReceiptDataPoint dp) {
        // A null data point gives null rather than an empty ContentValues.
        ContentValues result = null;
        if (dp != null) {
            result = new ContentValues();
            result.put(COLUMN_RECEIPT_ID, dp.getReceiptId());
            result.put(COLUMN_DATA_POINT_ID, dp.getDataPointId());
            result.put(COLUMN_DATA_POINT_OPTION_ID, dp.getDataPointOptionId());
            result.put(COLUMN_VALUE, dp.getValue());
        }
        return result;
    }

    @Override
    protected ReceiptDataPoint toObject(ContentValues contentValues) {
        ReceiptDataPoint result = null;
        if (contentValues != null) {
            result = new Transaction.ReceiptDataPoint();
            // getAsInteger returns null for an empty or missing column, so ids read back from a
            // NULL column arrive as null Integers.
            result.setReceiptId(contentValues.getAsInteger(COLUMN_RECEIPT_ID));
            result.setDataPointId(contentValues.getAsInteger(COLUMN_DATA_POINT_ID));
            result.setDataPointOptionId(contentValues.getAsInteger(COLUMN_DATA_POINT_OPTION_ID));
            result.setValue(contentValues.getAsString(COLUMN_VALUE));
        }
        return result;
    }

    @Override
    protected List<Column> getColumns() {
        // Each name here matches a key written in toColumns and read in toObject.
        List<Column> result = new ArrayList<Column>();

        result.add(new Column(COLUMN_RECEIPT_ID, "INTEGER"));
        result.add(new Column(COLUMN_DATA_POINT_ID, "INTEGER"));
        result.add(new Column(COLUMN_DATA_POINT_OPTION_ID, "INTEGER"));
        result.add(new Column(COLUMN_VALUE, "TEXT"));

        return result;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
