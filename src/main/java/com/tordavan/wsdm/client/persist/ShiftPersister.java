/*
 * Maps Shift objects to the shift table and back for the SQLitePersister base class. A shift's
 * start and its end are each kept as three columns: a time-of-day flag, an hour and a minute.
 * Booleans are written to INTEGER columns and come back through getAsBoolean. The flags field is
 * written as a Long and read back as an int.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Shift;

import java.util.ArrayList;
import java.util.List;

public class ShiftPersister extends SQLitePersister<Shift> {
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_START_TIME_OF_DAY = "start_time_of_day";
    public static final String COLUMN_START_HOUR = "start_hour";
    public static final String COLUMN_START_MINUTE = "start_minute";
    public static final String COLUMN_END_TIME_OF_DAY = "end_time_of_day";
    public static final String COLUMN_END_HOUR = "end_hour";
    public static final String COLUMN_END_MINUTE = "end_minute";
    public static final String COLUMN_FLAGS = "flags";

    public ShiftPersister(Database database) {
        super(database);
    }

    @Override
    protected ContentValues toColumns(Shift shift) {
        ContentValues result = null;
        if (shift != null) {
            result = new ContentValues();
            result.put(COLUMN_NAME, shift.getName());
            result.put(COLUMN_START_TIME_OF_DAY, shift.getStartTimeOfDay());
            result.put(COLUMN_START_HOUR, shift.getStartHour());
            result.put(COLUMN_START_MINUTE, shift.getStartMinute());
            result.put(COLUMN_END_TIME_OF_DAY, shift.getEndTimeOfDay());
            result.put(COLUMN_END_HOUR, shift.getEndHour());
            result.put(COLUMN_END_MINUTE, shift.getEndMinute());
            // Boxing flags as a Long selects ContentValues.put(String, Long). toObject reads the
            // value with getAsInteger, which narrows it to an int.
            result.put(COLUMN_FLAGS, Long.valueOf(shift.getFlags()));
        }
        return result;
    }

    @Override
    protected Shift toObject(ContentValues cv) {
        Shift result = null;
        if (cv != null) {
            result = new Shift();
            result.setName(cv.getAsString(COLUMN_NAME));
            // getAsBoolean turns the stored 0 or 1 back into false or true, and the same holds for
            // the end flag below.
            result.setStartTimeOfDay(cv.getAsBoolean(COLUMN_START_TIME_OF_DAY));
            result.setStartHour(cv.getAsInteger(COLUMN_START_HOUR));
            result.setStartMinute(cv.getAsInteger(COLUMN_START_MINUTE));
            result.setEndTimeOfDay(cv.getAsBoolean(COLUMN_END_TIME_OF_DAY));
            result.setEndHour(cv.getAsInteger(COLUMN_END_HOUR));
            result.setEndMinute(cv.getAsInteger(COLUMN_END_MINUTE));
            // flags must hold a value in every row read, because intValue is called on the result
            // of getAsInteger with no null check, so an empty column throws NullPointerException.
            result.setFlags(cv.getAsInteger(COLUMN_FLAGS).intValue());
        }
        return result;
    }

    @Override
    public String getTableName() {
        return "shift";
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_NAME, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_START_TIME_OF_DAY, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_START_HOUR, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_START_MINUTE, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_END_TIME_OF_DAY, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_END_HOUR, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_END_MINUTE, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_FLAGS, "INTEGER"));
        return result;
    }

}
