/*
 * Persists JobDataPoint mappings in the "job_data_point" table, keyed to a job through job_id.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.IPersistentObject;
import com.tordavan.wsdm.client.model.JobDataPoint;

import java.util.List;

public class JobDataPointPersister extends BaseDataPointMappingPersister<JobDataPoint> {

    public static final String TABLE_NAME = "job_data_point";

    public static final String COLUMN_JOB_ID = "job_id";

    public JobDataPointPersister(Database database) {
        super(database);
    }

    @Override
    public List<JobDataPoint> getMappings(IPersistentObject object) {
        // object must be non-null; for an object with id 7 the selection is "job_id=7".
        return get(COLUMN_JOB_ID + "=" + object.getId(), true);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getDataPointMapIdColumn() {
        return COLUMN_JOB_ID;
    }

    @Override
    protected JobDataPoint toDataPointMap(ContentValues columns) {
        // Creates a blank JobDataPoint without reading columns.
        return new JobDataPoint();
    }
}
