/*
 * Maps RentModel.TierArg objects to and from rows of the rent_model_tier_arg table. Each row links
 * an arg to its rent model tier and a data point, and holds a rate and a unit count, all as
 * integers. toColumns and toObject use the same four COLUMN_ keys in opposite directions.
 * getColumns declares those keys as the schema used by the inherited SQLitePersister.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.RentModel;
import com.tordavan.wsdm.client.model.RentModel.TierArg;

import java.util.ArrayList;
import java.util.List;

/**
 * Persister for each of the {@code RentModel} tier argument items.
 * 
 * @see RentModelTierPersister
 * @see RentModel
 * @see RentModel.TierArg
 */
public class RentModelTierArgPersister extends SQLitePersister<TierArg> {

    /** Rent model tier ID. */
    public final static String COLUMN_RENT_MODEL_TIER_ID = "rent_model_tier_id";
    /** Data point ID. */
    public final static String COLUMN_DATA_POINT_ID = "data_point_id";
    /** Rate/charge per unit. */
    public final static String COLUMN_RATE = "rate";
    /** Unit count. */
    public final static String COLUMN_UNIT_COUNT = "unit_count";

    /**
     * Ctor. 
     */
    public RentModelTierArgPersister(Database db) {
        super(db);
    }

    /**
     * The model's rent tier ID is stored under rent_model_tier_id; the getter and column names
     * differ, so search for both when tracing this field. A null object yields null.
     */
    @Override
    protected ContentValues toColumns(TierArg object) {
        ContentValues columns = null;
        if (object != null) {
            columns = new ContentValues();
            columns.put(COLUMN_RENT_MODEL_TIER_ID, object.getRentTierId());
            columns.put(COLUMN_DATA_POINT_ID, object.getDataPointId());
            columns.put(COLUMN_RATE, object.getRate());
            columns.put(COLUMN_UNIT_COUNT, object.getUnitCount());
        }
        return columns;
    }

    /**
     * Each column is read with getAsInteger and set directly. A key absent from the row becomes
     * null for that setter.
     */
    @Override
    protected TierArg toObject(ContentValues columns) {
        TierArg obj = null;
        if (columns != null) {
            obj = new TierArg();
            obj.setRentTierId(columns.getAsInteger(COLUMN_RENT_MODEL_TIER_ID));
            obj.setDataPointId(columns.getAsInteger(COLUMN_DATA_POINT_ID));
            obj.setRate(columns.getAsInteger(COLUMN_RATE));
            obj.setUnitCount(columns.getAsInteger(COLUMN_UNIT_COUNT));
        }
        return obj;
    }

    @Override
    public String getTableName() {
        return "rent_model_tier_arg";
    }

    /**
     * These four INTEGER declarations must stay aligned with the keys used by toColumns and
     * toObject.
     */
    @Override
    protected List<Column> getColumns() {
        List<Column> cols = new ArrayList<Column>();
        cols.add(new Column(COLUMN_RENT_MODEL_TIER_ID, "INTEGER"));
        cols.add(new Column(COLUMN_DATA_POINT_ID, "INTEGER"));
        cols.add(new Column(COLUMN_RATE, "INTEGER"));
        cols.add(new Column(COLUMN_UNIT_COUNT, "INTEGER"));
        return cols;
    }
}
