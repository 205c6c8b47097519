/*
 * Persists JobDataPoint.Condition rows in "job_data_point_condition", each tied to a job data
 * point through the job_data_point_id column. getConditions returns only conditions whose job data
 * point id appears among the ids of the job_data_point table. The three setters just store
 * references to other persisters.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.wsdm.client.model.JobDataPoint;

import java.util.List;

public class JobDataPointConditionPersister extends DataPointMappingConditionPersister<JobDataPoint.Condition> {

    public static final String TABLE_NAME = "job_data_point_condition";

    public static final String COLUMN_JOB_DATA_POINT_ID = "job_data_point_id";

    private DataPointPersister dataPointPersister;
    private DataPointOptionPersister dataPointOptionPersister;
    private JobDataPointPersister jobDataPointPersister;

    public JobDataPointConditionPersister(Database database) {
        super(database);
    }

    @Override
    public List<JobDataPoint.Condition> getConditions() {
        // Builds "job_data_point_id IN (SELECT id FROM job_data_point)" from this persister's
        // mapping column and the other persister's table name.
        return get(getDataPointMapIdColumn() + " IN (SELECT " +
                "id" + " FROM " + JobDataPointPersister.TABLE_NAME + ")", false);
    }

    public void setDataPointPersister(DataPointPersister persister) {
        dataPointPersister = persister;
    }

    public void setDataPointOptionPersister(DataPointOptionPersister persister) {
        dataPointOptionPersister = persister;
    }

    public void setJobDataPointPersister(JobDataPointPersister persister) {
        this.jobDataPointPersister = persister;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getDataPointMapIdColumn() {
        return COLUMN_JOB_DATA_POINT_ID;
    }

    @Override
    protected JobDataPoint.Condition toDataPointMappingCondition(ContentValues columns) {
        // Returns a new Condition; nothing from columns is read at this level.
        return new JobDataPoint.Condition();
    }
}
