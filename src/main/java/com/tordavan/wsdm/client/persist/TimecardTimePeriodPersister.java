/*
 * Saves and loads the clock-in and clock-out periods of a timecard in their own table, each row
 * pointing back to its timecard by id. toColumns and toObject convert between a TimePeriod and a
 * row. Times are kept as SQLite text through DateUtils, and the two refused-to-sign flags are kept
 * in INTEGER columns. The timecard-scoped helpers build a where clause from the timecard id and
 * hand it to the inherited get and remove methods.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.util.Log;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.model.Timecard;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class TimecardTimePeriodPersister extends SQLitePersister<Timecard.TimePeriod> {

    public static final String TABLE_NAME = "timecard_time_period";
    public static final String COLUMN_TIMECARD_ID = "timecard_id";
    public static final String COLUMN_TIME_IN = "time_in";
    public static final String COLUMN_TIME_OUT = "time_out";
    public static final String COLUMN_START_SIGNATURE_ID = "start_signature_id";
    public static final String COLUMN_STOP_SIGNATURE_ID = "stop_signature_id";
    public static final String COLUMN_REFUSED_TO_SIGN_IN = "refused_to_sign_in";
    public static final String COLUMN_REFUSED_TO_SIGN_OUT = "refused_to_sign_out";

    public TimecardTimePeriodPersister(Database database) {
        super(database);
    }

    public List<Timecard.TimePeriod> getTimePeriods(Timecard timecard){
        // The timecard's id is joined into the SQL text, so a timecard with id 12 gives the clause
        // timecard_id=12; the timecard must already carry its id for its periods to be found.
        String whereClause = COLUMN_TIMECARD_ID + "=" + timecard.getId();
        return get(whereClause);
    }

    public void clearAllTimePeriods(Timecard timecard){
        // Loads the periods first and then removes them one at a time, so clearing n periods costs
        // one query plus n removals rather than a single delete by timecard id.
        List<Timecard.TimePeriod> tpList = getTimePeriods(timecard);
        for(Timecard.TimePeriod tp : tpList){
            remove(tp);
        }
    }

    @Override
    protected ContentValues toColumns(Timecard.TimePeriod tp) {
        ContentValues result = null;

        // A null period gives a null row rather than an exception.
        if (tp != null) {
            result = new ContentValues();
            result.put(COLUMN_TIMECARD_ID, tp.getTimecardId());
            // Both times are written as text through DateUtils, matching the TEXT columns declared
            // in getColumns; toObject reverses this with dateFromSqlite.
            result.put(COLUMN_TIME_IN, DateUtils.dateToSqlite(tp.getTimeIn()));
            result.put(COLUMN_TIME_OUT, DateUtils.dateToSqlite(tp.getTimeOut()));
            result.put(COLUMN_START_SIGNATURE_ID, tp.getStartSignatureId());
            result.put(COLUMN_STOP_SIGNATURE_ID, tp.getStopSignatureId());
            // The flags are put as booleans into columns declared INTEGER, and toObject reads them
            // back with getAsBoolean.
            result.put(COLUMN_REFUSED_TO_SIGN_IN, tp.getRefusedToSignIn());
            result.put(COLUMN_REFUSED_TO_SIGN_OUT, tp.getRefusedToSignOut());
        }

        return result;
    }

    @Override
    protected Timecard.TimePeriod toObject(ContentValues contentValues) {
        Timecard.TimePeriod result = null;

        if (contentValues != null) {
            result = new Timecard.TimePeriod();
            result.setTimecardId(contentValues.getAsInteger(COLUMN_TIMECARD_ID));
            result.setStartSignatureId(contentValues.getAsInteger((COLUMN_START_SIGNATURE_ID)));
            result.setStopSignatureId(contentValues.getAsInteger((COLUMN_STOP_SIGNATURE_ID)));
            result.setRefusedToSignIn(contentValues.getAsBoolean(COLUMN_REFUSED_TO_SIGN_IN));
            result.setRefusedToSignOut(contentValues.getAsBoolean(COLUMN_REFUSED_TO_SIGN_OUT));
            // Both dates are parsed in one try block, so if either fails the partly built period
            // is discarded and null is returned, even when the time in parsed correctly.
            try {
                result.setTimeIn(DateUtils.dateFromSqlite(contentValues.getAsString(COLUMN_TIME_IN)));
                result.setTimeOut(DateUtils.dateFromSqlite(contentValues.getAsString(COLUMN_TIME_OUT)));
            } catch (ParseException e) {
                Log.e(getClass().getSimpleName(), "Failed to parse date from sqlite", e);
                result = null;
            }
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
        result.add(new SQLiteTableManager.Column(COLUMN_TIMECARD_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_TIME_IN, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_TIME_OUT, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_START_SIGNATURE_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_STOP_SIGNATURE_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_REFUSED_TO_SIGN_IN, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_REFUSED_TO_SIGN_OUT, "INTEGER"));
        return result;
    }
}
