/*
 * Maps Timecard objects to the timecard table and adds lookups that find the card for one employee
 * in one shift session. Time periods are not stored in this table. Each lookup attaches them
 * through a TimecardTimePeriodPersister, which must be given via setTimecardTimePeriodPersister
 * before any lookup runs, or a lookup that finds a card throws NullPointerException. The
 * getOrCreate methods fall back to building a non-hourly card and saving it through the timecard
 * manager reached from WSDMClientActivity.getDatabase().
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.util.Log;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.model.Timecard;

import java.util.ArrayList;
import java.util.List;

public class TimecardPersister extends SQLitePersister<Timecard> {
	public static final String TABLE_NAME = "timecard";
	public static final String COLUMN_EMPLOYEE_ID = "employee_id";
	public static final String COLUMN_SHIFT_SESSION_ID = "shift_session_id";
	public static final String COLUMN_IS_HOURLY = "is_hourly";
	public static final String COLUMN_COMMENTS = "comments";
	public static final String COLUMN_INCENTIVE_WEIGHT = "incentive_weight";
	
	/**
	 * Set only through the setter and never by the constructor.
	 */
	private TimecardTimePeriodPersister timecardTimePeriodPersister;
	
	public TimecardPersister(Database database) {
		super(database);
	}
	
	public void setTimecardTimePeriodPersister(TimecardTimePeriodPersister timecardTimePeriodPersister) {
		this.timecardTimePeriodPersister = timecardTimePeriodPersister;
	}
	
	/**
	 * Builds a where clause from the two ids, and keeps only the first matching card, with its
	 * time periods loaded. For example, employee 7 and session 12 give employee_id=7 AND
	 * shift_session_id=12. Returns null when nothing matches.
	 */
	public Timecard getTimecard(Employee employee, ShiftSession session) {
		Timecard result = null;
		
		List<Timecard> timecards = get(COLUMN_EMPLOYEE_ID + "=" + employee.getId() + " AND " + COLUMN_SHIFT_SESSION_ID + "=" + session.getId());
		if (timecards.size() > 0) {
			result = timecards.get(0);
			result.setTimePeriods(timecardTimePeriodPersister.getTimePeriods(result));
		}
		
		return result;
	}
	
	/**
	 * Same query built from raw ids, for callers that hold no Employee or ShiftSession object.
	 */
	public Timecard getTimecard(int employeeId, int shiftSessionId) {
		Timecard result = null;
		
		List<Timecard> timecards = get(COLUMN_EMPLOYEE_ID + "=" + employeeId + " AND " + COLUMN_SHIFT_SESSION_ID + "=" + shiftSessionId);
		if (timecards.size() > 0) {
			result = timecards.get(0);
			result.setTimePeriods(timecardTimePeriodPersister.getTimePeriods(result));
		}
		
		return result;
	}

	/**
	 * A missing card is created with the session and employee ids, which must be non-null for
	 * intValue, and with hourly set to false, then saved. If save reports failure, only a debug
	 * message is logged and the card is returned anyway. The new card's time periods are not
	 * loaded, while an existing card gets its time periods set again from
	 * timecardTimePeriodPersister.
	 */
	public Timecard getOrCreateTimecard(Employee employee, ShiftSession session) {
		Timecard timecard = getTimecard(employee, session);
		if (timecard == null) {
			timecard = new Timecard();
			timecard.setShiftSessionId(session.getId().intValue());
			timecard.setEmployeeId(employee.getId().intValue());
			timecard.setHourly(false);
			boolean saved = WSDMClientActivity.getDatabase().getTimecardManager().save(timecard);
			if (!saved) {
				Log.d(getClass().getSimpleName(), "Failed to save new timecard");
			}
		} else {
			timecard.setTimePeriods(timecardTimePeriodPersister.getTimePeriods(timecard));
		}
		
		return timecard;
	}
	
	/**
	 * Same flow keyed on raw ids. Here the ids go into the new card without any unboxing.
	 */
	public Timecard getOrCreateTimecard(int employeeId, int sessionId) {
		Timecard timecard = getTimecard(employeeId, sessionId);
		if (timecard == null) {
			timecard = new Timecard();
			timecard.setShiftSessionId(sessionId);
			timecard.setEmployeeId(employeeId);
			timecard.setHourly(false);
			boolean saved = WSDMClientActivity.getDatabase().getTimecardManager().save(timecard);
			if (!saved) {
				Log.d(getClass().getSimpleName(), "Failed to save new timecard");
			}
		} else {
			timecard.setTimePeriods(timecardTimePeriodPersister.getTimePeriods(timecard));
		}
		
		return timecard;
	}

	@Override
	protected ContentValues toColumns(Timecard timecard) {
        ContentValues result = null;
        if (timecard != null) {
            result = new ContentValues();
            result.put(COLUMN_EMPLOYEE_ID, timecard.getEmployeeId());
            result.put(COLUMN_SHIFT_SESSION_ID, timecard.getShiftSessionId());
            result.put(COLUMN_IS_HOURLY, timecard.isHourly());
            result.put(COLUMN_COMMENTS, timecard.getComments());
            result.put(COLUMN_INCENTIVE_WEIGHT, timecard.getIncentiveWeight());
        }
        return result;
    }

	@Override
	protected Timecard toObject(ContentValues cv) {
		Timecard result = null;
		if (cv != null) {
			result = new Timecard();
			result.setEmployeeId(cv.getAsInteger(COLUMN_EMPLOYEE_ID));
			result.setShiftSessionId(cv.getAsInteger(COLUMN_SHIFT_SESSION_ID));
			// is_hourly was put as a Boolean, and getAsBoolean maps its stored 1 or 0 back.
			result.setHourly(cv.getAsBoolean(COLUMN_IS_HOURLY));
			result.setComments(cv.getAsString(COLUMN_COMMENTS));
			result.setIncentiveWeight(cv.getAsInteger(COLUMN_INCENTIVE_WEIGHT));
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
        result.add(new SQLiteTableManager.Column(COLUMN_EMPLOYEE_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_SHIFT_SESSION_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_IS_HOURLY, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_COMMENTS, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_INCENTIVE_WEIGHT, "INTEGER"));
        return result;
	}
}
