/*
 * Stores DistributionCenter.Service records, looked up by employee, shift session, service and
 * job, in the distribution_center_service table. Lookups build where clauses from ids and pass
 * them to the base get. getCenterService also attaches time periods from the time-period
 * persister, which must be injected through setDistributionCenterTimePeriodPersister before any
 * method that reads periods. getOrCreateCenterService looks a record up and, when none exists,
 * builds one and saves it through the application database's center-service manager.
 * ValidateCenterServicesByShift runs a raw SQL join over work orders, laborers and time periods.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.ShiftSession;

import java.util.ArrayList;
import java.util.List;

public class DistributionCenterServicePersister extends SQLitePersister<DistributionCenter.Service> {
	public final static String COLUMN_SHIFT_SESSION_ID = "shift_session_id";
	public final static String COLUMN_SERVICE_ID = "service_id";
	public final static String COLUMN_SERVICE_VERSION = "service_version";
	public final static String COLUMN_JOB_ID = "job_id";
	public final static String COLUMN_EMPLOYEE_ID = "employee_id";
	public final static String COLUMN_UNIT_DATA_POINT_ID = "unit_data_point_id";
	public final static String COLUMN_UNIT_VALUE = "unit_value";
	public final static String COLUMN_WAGE = "wage";
	public final static String COLUMN_COMMENTS = "comments";
	
	/**
	 * Not set by the constructor, so it stays null until the setter runs. getCenterService, when
	 * it finds a match, and logCenterServices both call it.
	 */
	private DistributionCenterServiceTimePeriodPersister distributionCenterServiceTimePeriodPersister;
	
	public DistributionCenterServicePersister(Database db) {
		super(db);
	}
	
	/**
	 * Supplied by a setter rather than the constructor, so this persister can be built before the
	 * time-period persister exists.
	 */
	public void setDistributionCenterTimePeriodPersister(DistributionCenterServiceTimePeriodPersister distributionCenterServiceTimePeriodPersister) {
		this.distributionCenterServiceTimePeriodPersister = distributionCenterServiceTimePeriodPersister;
	}
	
	/**
	 * Counts joined rows in the shift where a work order's time_in or time_out falls inside a
	 * service time period, or the work order spans the whole period, with both bounds inclusive.
	 * Period 10:00–11:00 with order 10:30–12:00 counts, and so does order 09:00–12:00. A work
	 * order matching several periods or laborer rows counts more than once.
	 */
	public long ValidateCenterServicesByShift(long shiftSessionId) {
		// Starts at zero and is set back to zero on any exception. A failed query therefore
		// returns the same 0 as a shift with no overlaps.
		long conflicts = 0;
		
		try {
			// counts work orders of the shift that overlap a center service time period
			String validationQuery = 
					" select count(*)" +
					" from distribution_center_service" +
					" inner join distribution_center_service_time_period " +
					" on distribution_center_service_time_period.distribution_center_service_id = distribution_center_service.id" +
					" inner join employee on employee.id = distribution_center_service.employee_id" +
					" inner join transaction_laborer on transaction_laborer.employee_id = distribution_center_service.employee_id" +
					" inner join work_order on  work_order.id = transaction_laborer.transaction_id" +
					" inner join transaction_group on transaction_group.id = work_order.transaction_group_id" + 
					" AND transaction_group.shift_session_id = distribution_center_service.shift_session_id" + 
					" where distribution_center_service.shift_session_id = " + shiftSessionId +
					" AND ((work_order.time_in >=" +
					" distribution_center_service_time_period.time_in and work_order.time_in <=" +
					" distribution_center_service_time_period.time_out)" +
					" OR ( work_order.time_out >=" +
					" distribution_center_service_time_period.time_in and work_order.time_out <=" +
					" distribution_center_service_time_period.time_out)" +
					" OR ( work_order.time_in <= distribution_center_service_time_period.time_in" +
					" and work_order.time_out >= distribution_center_service_time_period.time_out))";

			// count(*) always yields exactly one row, so moveToFirst lands on it and column 0
			// holds the total. The shift id is a long, so it is concatenated into the SQL as a
			// plain number and no selection arguments are passed.
			Cursor cur = getDb().rawQuery(validationQuery.toString(), null);
			cur.moveToFirst();
			conflicts = cur.getLong(0);
			cur.close();
		}
		catch (Exception e)
		{
			conflicts = 0;
		}
		
		return conflicts;
	}

	/**
	 * Returns every service row whose shift_session_id equals the given id, in whatever order the
	 * base get returns them. Time periods are not attached to these results.
	 */
	public List<DistributionCenter.Service> getAllCenterServicesByShift(long shiftSessionId)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(DistributionCenterServicePersister.COLUMN_SHIFT_SESSION_ID).append("=").append(shiftSessionId);
		List<DistributionCenter.Service> centerServices = get(builder.toString());
		
		
		return centerServices;
	}
	
	/**
	 * Each of the four arguments must be non-null, because its id is read to build a four-way AND
	 * clause. When several rows match, only the first one from get is returned. The match gets its
	 * time periods loaded from the time-period persister, and null means nothing matched.
	 */
	public DistributionCenter.Service getCenterService(Employee employee, ShiftSession shiftSession, Service service, Job job) {
		DistributionCenter.Service result = null;
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(DistributionCenterServicePersister.COLUMN_EMPLOYEE_ID).append("=").append(employee.getId());
		builder.append(" AND ").append(DistributionCenterServicePersister.COLUMN_SHIFT_SESSION_ID).append("=").append(shiftSession.getId());
		builder.append(" AND ").append(DistributionCenterServicePersister.COLUMN_SERVICE_ID).append("=").append(service.getId());
		builder.append(" AND ").append(DistributionCenterServicePersister.COLUMN_JOB_ID).append("=").append(job.getId());
		
		List<DistributionCenter.Service> centerServices = get(builder.toString());
		
		// Time periods are looked up only for a match, so a miss never touches the time-period
		// persister.
		if (centerServices.size() > 0) {
			result = centerServices.get(0);
			result.setTimePeriods(distributionCenterServiceTimePeriodPersister.getTimePeriods(result));
		}
			
		return result;
	}
	
	/**
	 * Writes a debug dump to the Android log of every stored service followed by its time periods.
	 * It issues one period query per service.
	 */
	public void logCenterServices() {
		List<DistributionCenter.Service> centerServices = getAll();
		for( DistributionCenter.Service service : centerServices)
		{
			Log.d(getClass().getSimpleName(), "center service: " + service.getId());
			Log.d(getClass().getSimpleName(), "shift session: " + service.getShiftSessionId());
			Log.d(getClass().getSimpleName(), "comments: " + service.getComments());
			Log.d(getClass().getSimpleName(), "employee: " + service.getEmployeeId());
			Log.d(getClass().getSimpleName(), "job: " + service.getJobId());
			Log.d(getClass().getSimpleName(), "service: " + service.getServiceId());
			
			List<DistributionCenter.ServiceTimePeriod> timePeriods = distributionCenterServiceTimePeriodPersister.getTimePeriods(service);
			for(DistributionCenter.ServiceTimePeriod tp : timePeriods)
			{
				Log.d(getClass().getSimpleName(), "******************************************************");
				Log.d(getClass().getSimpleName(), "time period: " + tp.getId());
				Log.d(getClass().getSimpleName(), "service id: " + tp.getDistributionCenterServiceId());
				Log.d(getClass().getSimpleName(), "in: " + tp.getTimeIn());
				Log.d(getClass().getSimpleName(), "out: " + tp.getTimeOut());
				Log.d(getClass().getSimpleName(), "======================================================");

			}
		}
	}
	
	/**
	 * Runs the same four-filter lookup as getCenterService, so the employee is one filter among
	 * four and not the only key.
	 */
	public DistributionCenter.Service getCenterServiceByEmployee(Employee employee, ShiftSession shiftSession, Service service, Job job) {
		DistributionCenter.Service centerService = getCenterService(employee, shiftSession, service, job);
		return centerService;
	}
		
	/**
	 * Returns the existing record if there is one. Otherwise it creates a record with the four ids
	 * narrowed to int through intValue() and saves it through WSDMClientActivity.getDatabase()'s
	 * center-service manager rather than through this instance. A failed save is only logged, and
	 * the new object is returned either way, so the result alone does not show whether it was
	 * stored.
	 */
	public DistributionCenter.Service getOrCreateCenterService(Employee employee, ShiftSession shiftSession, Service service, Job job) {
		DistributionCenter.Service centerService =  getCenterService(employee, shiftSession, service, job);
		
		if (null == centerService) {
			centerService = new DistributionCenter.Service(); 
			centerService.setEmployeeId(employee.getId().intValue());
			centerService.setShiftSessionId(shiftSession.getId().intValue());
			centerService.setServiceId(service.getId().intValue());
			centerService.setJobId(job.getId().intValue());
			
			boolean success = WSDMClientActivity.getDatabase().getDistributionCenterServiceManager().save(centerService);

			if (!success) {
				Log.d(getClass().getSimpleName(), "Failed to save new centerService");
			}
		}
		
		return centerService;
	}
	
	/**
	 * Returns null for a null service. Otherwise all nine columns are put unconditionally. The id
	 * is not written here.
	 */
	@Override
	protected ContentValues toColumns(DistributionCenter.Service service) {
		ContentValues columns = null;

		if (null != service) {
			columns = new ContentValues();
			columns.put(COLUMN_SHIFT_SESSION_ID, service.getShiftSessionId());
			columns.put(COLUMN_SERVICE_ID, service.getServiceId());
			columns.put(COLUMN_SERVICE_VERSION, service.getServiceVersion());
			columns.put(COLUMN_JOB_ID, service.getJobId());
			columns.put(COLUMN_EMPLOYEE_ID, service.getEmployeeId());
			columns.put(COLUMN_UNIT_DATA_POINT_ID, service.getUnitDataPointId());
			columns.put(COLUMN_UNIT_VALUE, service.getUnitValue());
			columns.put(COLUMN_WAGE, service.getWage());
			columns.put(COLUMN_COMMENTS, service.getComments());
		}
		return columns;
	}

	/**
	 * Reads the nine columns back. The unit value is read as a string and the rest as integers,
	 * matching the types declared in getColumns. A missing key gives null from its getAs call.
	 */
	@Override
	protected DistributionCenter.Service toObject(ContentValues columns) {
		DistributionCenter.Service serviceObj = null;

		if (null != columns) {
			serviceObj = new DistributionCenter.Service();
			serviceObj.setShiftSessionId(columns.getAsInteger(COLUMN_SHIFT_SESSION_ID));
			serviceObj.setServiceId(columns.getAsInteger(COLUMN_SERVICE_ID));
			serviceObj.setServiceVersion(columns.getAsInteger(COLUMN_SERVICE_VERSION));
			serviceObj.setJobId(columns.getAsInteger(COLUMN_JOB_ID));
			serviceObj.setEmployeeId(columns.getAsInteger(COLUMN_EMPLOYEE_ID));
			serviceObj.setUnitDataPointId(columns.getAsInteger(COLUMN_UNIT_DATA_POINT_ID));
			serviceObj.setUnitValue(columns.getAsString(COLUMN_UNIT_VALUE));
			serviceObj.setWage(columns.getAsInteger(COLUMN_WAGE));
			serviceObj.setComments(columns.getAsString(COLUMN_COMMENTS));
		}
		return serviceObj;
	}
	
	/**
	 * The raw query in ValidateCenterServicesByShift names this table directly, so a change here
	 * must also be made there.
	 */
	@Override
	public String getTableName() {
		return "distribution_center_service";
	}

	/**
	 * Declares the nine data columns in the same order as toColumns. The id column is not among
	 * them, although the time-period rows and the validation join refer to it.
	 */
	@Override
	protected List<SQLiteTableManager.Column> getColumns() {
		List<SQLiteTableManager.Column> columns = new ArrayList<SQLiteTableManager.Column>();

		columns.add(new SQLiteTableManager.Column(COLUMN_SHIFT_SESSION_ID
				, "INTEGER"));

		columns.add(new SQLiteTableManager.Column(COLUMN_SERVICE_ID
				, "INTEGER"));

		columns.add(new SQLiteTableManager.Column(COLUMN_SERVICE_VERSION
				, "INTEGER"));

		columns.add(new SQLiteTableManager.Column(COLUMN_JOB_ID
				, "INTEGER"));

		columns.add(new SQLiteTableManager.Column(COLUMN_EMPLOYEE_ID
				, "INTEGER"));

		columns.add(new SQLiteTableManager.Column(COLUMN_UNIT_DATA_POINT_ID
				, "INTEGER"));

		columns.add(new SQLiteTableManager.Column(COLUMN_UNIT_VALUE
				, "TEXT"));

		columns.add(new SQLiteTableManager.Column(COLUMN_WAGE
				, "INTEGER"));

		columns.add(new SQLiteTableManager.Column(COLUMN_COMMENTS
				, "TEXT"));

		return columns;
	}
}
