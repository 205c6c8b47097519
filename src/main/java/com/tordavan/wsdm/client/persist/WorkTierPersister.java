/*
 * Persists a job's work tiers, each a job id and a code, and attaches each tier's units through
 * WorkTierUnitPersister in setDependents. That persister is not created here. It must be passed to
 * setWorkTierUnitPersister before setDependents runs, or the call throws NullPointerException. The
 * columns are declared in getColumns to match toColumns and toObject.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.WorkTier;

import java.util.ArrayList;
import java.util.List;

public class WorkTierPersister extends SQLitePersister<WorkTier> {

    public static final String COLUMN_JOB_ID = "job_id";
    public static final String COLUMN_CODE = "code";

    /**
     * Stays null until setWorkTierUnitPersister is called.
     */
    private WorkTierUnitPersister workTierUnitPersister;

    public WorkTierPersister(Database database) {
        super(database);
    }

    public List<WorkTier> getWorkTiers(Job job) {
        // Returns an empty list without querying when the job or its id is null. Otherwise the
        // filter reads, for example, job_id=7.
        List<WorkTier> result = new ArrayList<WorkTier>();
        if (job != null && job.getId() != null) {
            result = get(COLUMN_JOB_ID + "=" + job.getId());
        }
        return result;
    }

    public void setWorkTierUnitPersister(WorkTierUnitPersister workTierUnitPersister) {
        this.workTierUnitPersister = workTierUnitPersister;
    }

    @Override
    protected void setDependents(WorkTier object) {
        // Loads the units whose work_tier_id equals this tier's id and sets them on the tier.
        object.setUnits(workTierUnitPersister.getWorkTierUnits(object));
    }

    @Override
    protected ContentValues toColumns(WorkTier workTier) {
        // A null work tier gives null values.
        ContentValues result = null;
        if (workTier != null) {
            result = new ContentValues();
            result.put(COLUMN_JOB_ID, workTier.getJobId());
            result.put(COLUMN_CODE, workTier.getCode());
        }
        return result;
    }

    @Override
    protected WorkTier toObject(ContentValues contentValues) {
        WorkTier result = null;
        if (contentValues != null) {
            result = new WorkTier();
            result.setJobId(contentValues.getAsInteger(COLUMN_JOB_ID));
            result.setCode(contentValues.getAsString(COLUMN_CODE));
        }
        return result;
    }

    @Override
    public String getTableName() {
        return "work_tier";
    }

    @Override
    protected List<Column> getColumns() {
        List<Column> result = new ArrayList<Column>();

        // The job id is INTEGER and the code is TEXT, matching the keys in toColumns and toObject.
        result.add(new Column(COLUMN_JOB_ID, "INTEGER"));
        result.add(new Column(COLUMN_CODE, "TEXT"));

        return result;
    }
}
