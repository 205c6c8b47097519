/*
 * Converts Job objects to and from rows of the "job" table with name, description and type
 * columns. After a Job is built, the overridden setDependents fills in its work tiers through a
 * separately injected WorkTierPersister, so that persister has to be set before jobs are loaded.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Job;

import java.util.ArrayList;
import java.util.List;

public class JobPersister extends SQLitePersister<Job> {

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_TYPE = "type";

    /**
     * Null until setWorkTierPersister is called, and setDependents dereferences it.
     */
    private WorkTierPersister workTierPersister;

    public JobPersister(Database database) {
        super(database);
    }

    public void setWorkTierPersister(WorkTierPersister persister) {
        workTierPersister = persister;
    }

    @Override
    protected void setDependents(Job object) {
        // Replaces the job's work tiers with whatever workTierPersister returns for this job.
        object.setWorkTiers(workTierPersister.getWorkTiers(object));
    }

    @Override
    protected ContentValues toColumns(Job object) {
        // A null Job maps to null instead of an empty value set.
        ContentValues result = null;
        if (object != null) {
            result = new ContentValues();
            result.put(COLUMN_NAME, object.getName());
            result.put(COLUMN_DESCRIPTION, object.getDescription());
            result.put(COLUMN_TYPE, object.getType());
        }

        return result;
    }

    @Override
    protected Job toObject(ContentValues columns) {
        Job result = null;
        if (columns != null) {
            result = new Job();
            result.setName(columns.getAsString(COLUMN_NAME));
            result.setDescription(columns.getAsString(COLUMN_DESCRIPTION));
            // Type is read back as Integer to match the INTEGER column declared in getColumns.
            result.setType(columns.getAsInteger(COLUMN_TYPE));
        }

        return result;
    }

    @Override
    public String getTableName() {
        return "job";
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_NAME, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_DESCRIPTION, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_TYPE, "INTEGER"));
        return result;
    }
}
