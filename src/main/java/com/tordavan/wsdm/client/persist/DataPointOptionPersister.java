/*
 * Gives the SQLitePersister base what it needs for the data_point_option table: how an option
 * becomes a ContentValues row, how a row becomes an option, and which columns the table has. The
 * three methods use the same key constants, so a column added to one of them has to be added to
 * the other two as well.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.DataPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps DataPoint.Option objects to rows of data_point_option. Each row belongs to one data point
 * through data_point_id.
 */
public class DataPointOptionPersister extends SQLitePersister<DataPoint.Option> {

    /**
     * Each constant is used as a ContentValues key in toColumns and toObject and as a column name
     * in getColumns.
     */
    public static final String COLUMN_DATA_POINT_ID = "data_point_id";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_FREQUENT = "frequent";

    public DataPointOptionPersister(Database database) {
        super(database);
    }

    @Override
    protected ContentValues toColumns(DataPoint.Option object) {
        // The boolean goes into an INTEGER column as 1 or 0. toObject reads it with getAsBoolean.
        ContentValues result = null;
        // A null option gives a null row, not an empty one.
        if (object != null) {
            result = new ContentValues();
            result.put(COLUMN_DATA_POINT_ID, object.getDataPointId());
            result.put(COLUMN_VALUE, object.getValue());
            result.put(COLUMN_FREQUENT, object.isFrequent());
        }

        return result;
    }

    @Override
    protected DataPoint.Option toObject(ContentValues columns) {
        DataPoint.Option result = null;
        if (columns != null) {
            // Only the three mapped fields are set here; any other field of the option keeps
            // whatever the no-argument constructor gives it.
            result = new DataPoint.Option();
            result.setDataPointId(columns.getAsInteger(COLUMN_DATA_POINT_ID));
            result.setValue(columns.getAsString(COLUMN_VALUE));
            // getAsBoolean turns a stored 1 into true and 0 into false, and gives null when the
            // key is missing.
            result.setFrequent(columns.getAsBoolean(COLUMN_FREQUENT));
        }

        return result;
    }

    @Override
    public String getTableName() {
        return "data_point_option";
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        // Types are SQLite column types: TEXT for the option's value, and INTEGER for both the
        // data point id and the frequent flag.
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_DATA_POINT_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_VALUE, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_FREQUENT, "INTEGER"));
        return result;
    }
}
