/*
 * Persists the units of each work tier: a data point id, a data point option id, and a start and
 * end unit. getWorkTierUnits selects by tier id, and WorkTierPersister.setDependents calls it to
 * fill a tier. toColumns, toObject and getColumns share the same five column names, all stored as
 * INTEGER.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.WorkTier;

import java.util.ArrayList;
import java.util.List;

public class WorkTierUnitPersister extends SQLitePersister<WorkTier.Unit> {

    public static final String COLUMN_DATA_POINT_OPTION_ID = "data_point_option_id";
    public static final String COLUMN_WORK_TIER_ID = "work_tier_id";
    public static final String COLUMN_DATA_POINT_ID = "data_point_id";
    public static final String COLUMN_START_UNIT = "start_unit";
    public static final String COLUMN_END_UNIT = "end_unit";

    public WorkTierUnitPersister(Database database) {
        super(database);
    }

    public List<WorkTier.Unit> getWorkTierUnits(WorkTier workTier) {
        // Returns an empty list without querying when the tier or its id is null. Otherwise the
        // filter reads, for example, work_tier_id=3.
        List<WorkTier.Unit> result = new ArrayList<WorkTier.Unit>();
        if (workTier != null && workTier.getId() != null) {
            result = get(COLUMN_WORK_TIER_ID + "=" + workTier.getId());
        }
        return result;
    }

    @Override
    protected ContentValues toColumns(WorkTier.Unit workTierUnit) {
        // A null unit gives null values.
        ContentValues result = null;
        if (workTierUnit != null) {
            result = new ContentValues();
            // Each getter's value is put under the column of the same name, and toObject reads the
            // same keys back.
            result.put(COLUMN_DATA_POINT_OPTION_ID, workTierUnit.getDataPointOptionId());
            result.put(COLUMN_WORK_TIER_ID, workTierUnit.getWorkTierId());
            result.put(COLUMN_DATA_POINT_ID, workTierUnit.getDataPointId());
            result.put(COLUMN_START_UNIT, workTierUnit.getStartUnit());
            result.put(COLUMN_END_UNIT, workTierUnit.getEndUnit());
        }
        return result;
    }

    @Override
    protected WorkTier.Unit toObject(ContentValues contentValues) {
        WorkTier.Unit result = null;
        if (contentValues != null) {
            // Every field is read with getAsInteger, so an empty column gives a null Integer to
            // the setter.
            result = new WorkTier.Unit();
            result.setDataPointOptionId(contentValues.getAsInteger(COLUMN_DATA_POINT_OPTION_ID));
            result.setWorkTierId(contentValues.getAsInteger(COLUMN_WORK_TIER_ID));
            result.setDataPointId(contentValues.getAsInteger(COLUMN_DATA_POINT_ID));
            result.setStartUnit(contentValues.getAsInteger(COLUMN_START_UNIT));
            result.setEndUnit(contentValues.getAsInteger(COLUMN_END_UNIT));
        }
        return result;
    }

    @Override
    public String getTableName() {
        return "work_tier_unit";
    }

    @Override
    protected List<Column> getColumns() {
        // Every column is INTEGER, including start_unit and end_unit.
        List<Column> result = new ArrayList<Column>();

        result.add(new Column(COLUMN_DATA_POINT_OPTION_ID, "INTEGER"));
        result.add(new Column(COLUMN_WORK_TIER_ID, "INTEGER"));
        result.add(new Column(COLUMN_DATA_POINT_ID, "INTEGER"));
        result.add(new Column(COLUMN_START_UNIT, "INTEGER"));
        result.add(new Column(COLUMN_END_UNIT, "INTEGER"));

        return result;
    }
}
