/*
 * Maps ShiftSession objects to the shift_session table and back, and adds two queries that split
 * sessions by the is_open flag. References to the supervisor, dock, shift and signature are stored
 * as bare integer ids. Start and end dates are stored as text produced by DateUtils, and booleans
 * go into INTEGER columns. Reading a row whose date text DateUtils cannot parse yields no object
 * at all rather than a partial one.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.util.Log;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.model.ShiftSession;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class ShiftSessionPersister extends SQLitePersister<ShiftSession> {
	public static final String COLUMN_SUPERVISOR_ID = "supervisor_id";
	public static final String COLUMN_DOCK_ID = "dock_id";
	public static final String COLUMN_SHIFT_ID = "shift_id";
	public static final String COLUMN_START_DATE = "start_date";
	public static final String COLUMN_END_DATE = "end_date";
	public static final String COLUMN_IS_TIMESHEET_COMPLETE = "is_timesheet_complete";
	public static final String COLUMN_BREAKTIME = "breaktime";
	public static final String COLUMN_SIGNATURE_ID = "signature_id";
	public static final String COLUMN_IS_OPEN = "is_open";
	public static final String COLUMN_SHIFT_SESSION_MEDIA = "shift_session_media";
	
	public ShiftSessionPersister(Database database) {
		super(database);
	}

	@Override
	protected ContentValues toColumns(ShiftSession shift) {
        ContentValues result = null;
        if (shift != null) {
            result = new ContentValues();
            result.put(COLUMN_SUPERVISOR_ID, shift.getSupervisorId());
            result.put(COLUMN_DOCK_ID, shift.getDockId());
            result.put(COLUMN_SHIFT_ID, shift.getShiftId());
            result.put(COLUMN_START_DATE, DateUtils.dateToSqlite(shift.getStartDate()));
            result.put(COLUMN_END_DATE, DateUtils.dateToSqlite(shift.getEndDate()));
            result.put(COLUMN_IS_TIMESHEET_COMPLETE, shift.isTimesheetComplete());
            result.put(COLUMN_BREAKTIME, shift.getBreaktime());
            result.put(COLUMN_SIGNATURE_ID, shift.getSignatureId());
            result.put(COLUMN_IS_OPEN, shift.isOpen());
            result.put(COLUMN_SHIFT_SESSION_MEDIA, shift.getShiftSessionMedia());
        }
        return result;
    }

	@Override
	protected ShiftSession toObject(ContentValues cv) {
		ShiftSession result = null;
		if (cv != null) {
			result = new ShiftSession();
			result.setSupervisorId(cv.getAsInteger(COLUMN_SUPERVISOR_ID));
			result.setDockId(cv.getAsInteger(COLUMN_DOCK_ID));
			result.setShiftId(cv.getAsInteger(COLUMN_SHIFT_ID));
			result.setTimesheetComplete(cv.getAsBoolean(COLUMN_IS_TIMESHEET_COMPLETE));
			result.setBreaktime(cv.getAsInteger(COLUMN_BREAKTIME));
			result.setSignatureId(cv.getAsInteger(COLUMN_SIGNATURE_ID));
			// is_open was put as a Boolean, so getAsBoolean maps the stored 1 or 0 back.
			// getOpenShift and getCompletedShifts query on those same two values.
			result.setIsOpen(cv.getAsBoolean(COLUMN_IS_OPEN));
			result.setShiftSessionMedia(cv.getAsString(COLUMN_SHIFT_SESSION_MEDIA));
			
			// Dates are parsed last. If either one throws ParseException, the catch sets result to
			// null, so the fields already copied are discarded, and the error is logged under the
			// class name.
			try {
				result.setStartDate(DateUtils.dateFromSqlite(cv.getAsString(COLUMN_START_DATE)));
				result.setEndDate(DateUtils.dateFromSqlite(cv.getAsString(COLUMN_END_DATE)));
			} catch (ParseException e) {
				result = null;
				Log.e(getClass().getSimpleName(), "Failed to pull ShiftSession date from database.", e);
			}
		}
		return result;
	}

	@Override
	public String getTableName() {
		return "shift_session";
	}

	@Override
	protected List<SQLiteTableManager.Column> getColumns() {
		List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_SUPERVISOR_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_DOCK_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_SHIFT_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_IS_TIMESHEET_COMPLETE, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_BREAKTIME, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_SIGNATURE_ID, "INTEGER"));
        // The dates are declared TEXT because toColumns stores the string returned by
        // DateUtils.dateToSqlite.
        result.add(new SQLiteTableManager.Column(COLUMN_START_DATE, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_END_DATE, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_IS_OPEN, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_SHIFT_SESSION_MEDIA, "TEXT"));
        return result;
	}
	
	/**
	 * Selects rows where is_open equals 1 and returns the first one the query gives. Returns null
	 * when get returns null or an empty list, and if several rows are open, the rest are ignored.
	 */
	public ShiftSession getOpenShift() {
		List<ShiftSession> list = get(COLUMN_IS_OPEN + "= 1");
		return ((list != null && list.size() > 0) ? list.get(0) : null);
	}
	
	/**
	 * Selects rows where is_open equals 0 and returns the list exactly as get returns it, without
	 * the null or empty check that getOpenShift applies.
	 */
	public List<ShiftSession> getCompletedShifts() {
		List<ShiftSession> list = get(COLUMN_IS_OPEN + "= 0");
		return list;
	}
}
