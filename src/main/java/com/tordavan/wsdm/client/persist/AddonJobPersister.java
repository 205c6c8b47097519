/*
 * Stores and loads AddonJob objects in the addon_job table through the SQLitePersister base class.
 * getColumns declares four INTEGER columns, toColumns turns an object into a row's ContentValues,
 * toObject turns a row back into an object, and getAddonJobs selects the rows for one add-to job.
 * All of these use the shared column-name constants, so the schema, both mappings and the query
 * stay in step.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.AddonJob;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps AddonJob objects to rows of addon_job, each linking the job added to (add_to_job_id) to
 * the job that may be added to it (added_job_id).
 */
public class AddonJobPersister extends SQLitePersister<AddonJob> {

    public static final String COLUMN_ADD_TO_JOB_ID = "add_to_job_id";
    public static final String COLUMN_ADDED_JOB_ID = "added_job_id";
    public static final String COLUMN_FLAGS = "flags";
    public static final String COLUMN_DATA_POINT_ID = "data_point_id";

    public AddonJobPersister(Database database) {
        super(database);
    }

    /**
     * Returns the add-ons defined for the job, with the value bound to the "?" of the where
     * clause. These rows have no dependents.
     */
    public List<AddonJob> getAddonJobs(long addToJobId) {
        // The long is bound as text: for example, 42 is bound as "42", and SQLite compares that
        // value with the INTEGER column.
        return getWithArgs(COLUMN_ADD_TO_JOB_ID + "=?", String.valueOf(addToJobId));
    }

    @Override
    protected ContentValues toColumns(AddonJob object) {
        // A null object gives null rather than an empty row.
        ContentValues result = null;
        if (object != null) {
            result = new ContentValues();
            result.put(COLUMN_ADD_TO_JOB_ID, object.getAddToJobId());
            result.put(COLUMN_ADDED_JOB_ID, object.getAddedJobId());
            result.put(COLUMN_FLAGS, object.getFlags());
            result.put(COLUMN_DATA_POINT_ID, object.getDataPointId());
        }

        return result;
    }

    @Override
    protected AddonJob toObject(ContentValues columns) {
        AddonJob result = null;
        if (columns != null) {
            result = new AddonJob();
            // getAsInteger gives null for a missing or unconvertible value, so any AddonJob field
            // read here may be null.
            result.setAddToJobId(columns.getAsInteger(COLUMN_ADD_TO_JOB_ID));
            result.setAddedJobId(columns.getAsInteger(COLUMN_ADDED_JOB_ID));
            result.setFlags(columns.getAsInteger(COLUMN_FLAGS));
            result.setDataPointId(columns.getAsInteger(COLUMN_DATA_POINT_ID));
        }

        return result;
    }

    @Override
    public String getTableName() {
        return "addon_job";
    }

    /**
     * Lists the same four columns that toColumns writes and toObject reads, so a column added to
     * either mapping must be added here too.
     */
    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_ADD_TO_JOB_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_ADDED_JOB_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_FLAGS, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_DATA_POINT_ID, "INTEGER"));
        return result;
    }
}
