/*
 * Maps services to jobs through the service_job table, where each row pairs one service id with
 * one job id. The OneToManyMappingPersister base is given the table name, the column list, and
 * which column is the primary (service) side and which is the secondary (job) side. The two
 * injected persisters turn the stored ids back into Service and Job objects. getPrimaryJobs
 * narrows the jobs of a service with an extra raw SQL condition.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Class ServiceJobMappingPersister.
 */
public class ServiceJobMappingPersister extends OneToManyMappingPersister<Service,Job> {


	//table columns
	/** The Constant COLUMN_SERVICE_ID. */
	public static final String COLUMN_SERVICE_ID = "service_id";
	
	/** The Constant COLUMN_JOB_ID. */
	public static final String COLUMN_JOB_ID = "job_id";


	
	/** The Constant TABLE_NAME. */
	public static final String TABLE_NAME = "service_job";


	//database persistence helpers
	/** The service persister. */
	private ServicePersister servicePersister;
	
	 /** The job persister. */
 	private JobPersister jobPersister;

	
	/**
	 * Both persisters must be non-null, because the row conversion methods below call them
	 * directly.
	 */
	public ServiceJobMappingPersister(SQLiteOpenHelper databaseHelper,
			ServicePersister servicePersister, JobPersister jobPersister) {
		super(databaseHelper);
		this.servicePersister = servicePersister;
		this.jobPersister = jobPersister;
	}


	/**
	 * Gets the jobs of the service that are not add-on jobs.
	 *
	 * @param service the service
	 * @return the primary jobs
	 */
	public List<Job> getPrimaryJobs(Service service){
		
		// The condition drops any job that appears as added_job_id in some addon_job row. For
		// example, if jobs 3 and 5 are mapped to the service and addon_job lists 5, only job 3 is
		// returned.
		return getSecondaryObjects(service, "NOT EXISTS (SELECT added_job_id FROM addon_job WHERE added_job_id = "+COLUMN_JOB_ID+" )", true);
	}
	
	@Override
	protected String getPrimaryColumn() {
		return COLUMN_SERVICE_ID;
	}

	@Override
	protected String getSecondaryColumn() {
		return COLUMN_JOB_ID;
	}

	@Override
	protected Service toPrimaryObject(ContentValues cv) {
		// Each mapping row costs one lookup through the service persister, keyed by the stored
		// integer id.
		return servicePersister.get(cv.getAsInteger(COLUMN_SERVICE_ID));
	}

	@Override
	protected Job toSecondaryObject(ContentValues cv) {
		// The job side is resolved the same way, by one jobPersister lookup per row.
		return jobPersister.get(cv.getAsInteger(COLUMN_JOB_ID));
	}

	@Override
	protected Collection<SQLiteTableManager.Column> getColumns() {
		// Declares only the two id columns, both as INTEGER. The names come from the same
		// constants that getPrimaryColumn and getSecondaryColumn return, so the schema and the
		// lookups stay in step.
		List<SQLiteTableManager.Column> columns = new ArrayList<SQLiteTableManager.Column>();
		columns.add(new SQLiteTableManager.Column(COLUMN_SERVICE_ID, "INTEGER"));
		columns.add(new SQLiteTableManager.Column(COLUMN_JOB_ID, "INTEGER"));
		return columns;
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}




}
