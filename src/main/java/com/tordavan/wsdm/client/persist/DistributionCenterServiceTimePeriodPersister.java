/*
 * Stores the time periods of a distribution center service in the
 * distribution_center_service_time_period table. Each row is linked to its service by
 * distribution_center_service_id. Times are written as strings through DateUtils.dateToSqlite and
 * parsed back with dateFromSqlite. getTimePeriods selects one service's rows, and
 * clearAllTimePeriods deletes them one at a time. The center-service persister calls
 * getTimePeriods to attach periods to its services.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.util.Log;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.model.DistributionCenter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DistributionCenterServiceTimePeriodPersister extends SQLitePersister<DistributionCenter.ServiceTimePeriod> {
	public final static String COLUMN_DISTRIBUTION_CENTER_SERVICE_ID = "distribution_center_service_id";
	/**
	 * time_in and time_out are compared with >= and <= in the overlap query of
	 * DistributionCenterServicePersister, so the text that dateToSqlite stores must sort in the
	 * same order as the times it represents.
	 */
	public final static String COLUMN_TIME_IN = "time_in";
	public final static String COLUMN_TIME_OUT = "time_out";
	
	public DistributionCenterServiceTimePeriodPersister(Database db) {
		super(db);
	}
	
	/**
	 * Filters on the service's id, concatenated into the where clause, so the service must already
	 * have its id.
	 */
	public List<DistributionCenter.ServiceTimePeriod> getTimePeriods(DistributionCenter.Service centerService) {
		return get(DistributionCenterServiceTimePeriodPersister.COLUMN_DISTRIBUTION_CENTER_SERVICE_ID + "=" + centerService.getId());
	}
	
	/**
	 * Loads the service's periods and passes each one to the base remove, one call per row. An
	 * empty list removes nothing.
	 */
	public void clearAllTimePeriods(DistributionCenter.Service service) {
		List<DistributionCenter.ServiceTimePeriod> tpList = getTimePeriods(service);
		
		for(DistributionCenter.ServiceTimePeriod tp : tpList) {
			remove(tp);
		}
	}
	
	/**
	 * Returns null for a null period. Both times pass through dateToSqlite before being stored.
	 */
	@Override
	protected ContentValues toColumns(DistributionCenter.ServiceTimePeriod timePeriod) {
		ContentValues columns = null;

		if (null != timePeriod) {
			columns = new ContentValues();
			columns.put(COLUMN_DISTRIBUTION_CENTER_SERVICE_ID, timePeriod.getDistributionCenterServiceId());
			columns.put(COLUMN_TIME_IN, DateUtils.dateToSqlite(timePeriod.getTimeIn()));
			columns.put(COLUMN_TIME_OUT, DateUtils.dateToSqlite(timePeriod.getTimeOut()));
		}
		return columns;
	}

	/**
	 * A null input gives null. If either time fails to parse, the whole period is dropped: the
	 * error is logged and null is returned for that row.
	 */
	@Override
	protected DistributionCenter.ServiceTimePeriod toObject(ContentValues columns) {
		DistributionCenter.ServiceTimePeriod timePeriod = null;
		
		if (null != columns){
			timePeriod = new DistributionCenter.ServiceTimePeriod();
			
			timePeriod.setDistributionCenterServiceId(columns.getAsInteger(COLUMN_DISTRIBUTION_CENTER_SERVICE_ID));

			try {
				timePeriod.setTimeIn(DateUtils.dateFromSqlite(columns.getAsString(COLUMN_TIME_IN)));
				timePeriod.setTimeOut(DateUtils.dateFromSqlite(columns.getAsString(COLUMN_TIME_OUT)));
			} catch (ParseException e) {
				timePeriod = null;
				Log.e(getClass().getSimpleName(), "Failed to pull Distribution Center Service Time Period date from database.", e);
			}
		}

		return timePeriod;
	}

	@Override
	public String getTableName() {
		return "distribution_center_service_time_period";
	}

	/**
	 * Declares three data columns. The times are TEXT so they can hold the strings that
	 * dateToSqlite produces.
	 */
	@Override
	protected List<SQLiteTableManager.Column> getColumns() {
		List<SQLiteTableManager.Column> columns = new ArrayList<SQLiteTableManager.Column>();

		columns.add(new SQLiteTableManager.Column(COLUMN_DISTRIBUTION_CENTER_SERVICE_ID
				, "INTEGER"));

		columns.add(new SQLiteTableManager.Column(COLUMN_TIME_IN
				, "TEXT"));

		columns.add(new SQLiteTableManager.Column(COLUMN_TIME_OUT
				, "TEXT"));

		return columns;
	}
}
