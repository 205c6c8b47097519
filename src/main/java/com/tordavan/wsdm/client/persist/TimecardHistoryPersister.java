/*
 * Maps Timecard.History records to the timecard_history table, storing three integer ids per row:
 * employee, shift and dock. The conversion is symmetric: toColumns writes each id as given, and
 * toObject reads each one back with getAsInteger. The class adds no queries of its own.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Timecard;

import java.util.ArrayList;
import java.util.List;

public class TimecardHistoryPersister extends SQLitePersister<Timecard.History> {
	public static final String TABLE_NAME = "timecard_history";
	public static final String COLUMN_EMPLOYEE_ID = "employee_id";
	public static final String COLUMN_SHIFT_ID = "shift_id";
	public static final String COLUMN_DOCK_ID = "dock_id";
	
	public TimecardHistoryPersister(Database database) {
		super(database);
	}
	
	@Override
	protected ContentValues toColumns(Timecard.History timecard) {
        ContentValues result = null;
        if (timecard != null) {
            result = new ContentValues();
            result.put(COLUMN_EMPLOYEE_ID, timecard.getEmployeeId());
            result.put(COLUMN_SHIFT_ID, timecard.getShiftId());
            result.put(COLUMN_DOCK_ID, timecard.getDockId());
        }
        return result;
    }

	@Override
	protected Timecard.History toObject(ContentValues cv) {
		Timecard.History result = null;
		if (cv != null) {
			result = new Timecard.History();
			result.setEmployeeId(cv.getAsInteger(COLUMN_EMPLOYEE_ID));
			result.setShiftId(cv.getAsInteger(COLUMN_SHIFT_ID));
			result.setDockId(cv.getAsInteger(COLUMN_DOCK_ID));
		}
		return result;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected List<SQLiteTableManager.Column> getColumns() {
		// These are the same three columns that toColumns writes, and all are INTEGER.
		List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_EMPLOYEE_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_SHIFT_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_DOCK_ID, "INTEGER"));
        return result;
	}
}
