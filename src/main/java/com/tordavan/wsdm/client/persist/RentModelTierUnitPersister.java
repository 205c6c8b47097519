/*
 * Maps RentModel.TierUnit objects to and from rows of the rent_model_tier_unit table. Each unit
 * row links a rent model tier, a data point and one of its options, and holds start and end unit
 * bounds, all as integers. toColumns writes the five COLUMN_ keys and toObject reads them back.
 * getColumns declares them as the table's schema for the inherited SQLitePersister.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.RentModel;
import com.tordavan.wsdm.client.model.RentModel.TierUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Persister for each of the {@code RentModel} tier unit items.
 * 
 * @see RentModelTierPersister
 * @see RentModel
 * @see RentModel.TierUnit
 */
public class RentModelTierUnitPersister extends SQLitePersister<TierUnit> {

    /** Rent model tier ID. */
    public final static String COLUMN_RENT_MODEL_TIER_ID = "rent_model_tier_id";
    /** Data point ID. */
    public final static String COLUMN_DATA_POINT_ID = "data_point_id";
    /** Data point option ID. */
    public final static String COLUMN_DATA_POINT_OPTION_ID = "data_point_option_id";
    /** Start of unit range. */
    public final static String COLUMN_START_UNIT = "start_unit";
    /** End of unit range. */
    public final static String COLUMN_END_UNIT = "end_unit";

    /**
     * Ctor. 
     */
    public RentModelTierUnitPersister(Database db) {
        super(db);
    }

    /**
     * Null input gives null. The model's getRentTierId value is stored under rent_model_tier_id,
     * and the range bounds are written as given, with no check between start and end.
     */
    @Override
    protected ContentValues toColumns(TierUnit object) {
        ContentValues columns = null;
        if (object != null) {
            columns = new ContentValues();
            columns.put(COLUMN_RENT_MODEL_TIER_ID, object.getRentTierId());
            columns.put(COLUMN_DATA_POINT_ID, object.getDataPointId());
            columns.put(COLUMN_DATA_POINT_OPTION_ID, object.getDataPointOptionId());
            columns.put(COLUMN_START_UNIT, object.getStartUnit());
            columns.put(COLUMN_END_UNIT, object.getEndUnit());
        }
        return columns;
    }

    /**
     * Inverse of toColumns. A key the row lacks comes back from getAsInteger as null and is passed
     * to the matching setter unchanged.
     */
    @Override
    protected TierUnit toObject(ContentValues columns) {
        TierUnit obj = null;
        if (columns != null) {
            obj = new TierUnit();
            obj.setRentTierId(columns.getAsInteger(COLUMN_RENT_MODEL_TIER_ID));
            obj.setDataPointId(columns.getAsInteger(COLUMN_DATA_POINT_ID));
            obj.setDataPointOptionId(columns.getAsInteger(COLUMN_DATA_POINT_OPTION_ID));
            obj.setStartUnit(columns.getAsInteger(COLUMN_START_UNIT));
            obj.setEndUnit(columns.getAsInteger(COLUMN_END_UNIT));
        }
        return obj;
    }

    @Override
    public String getTableName() {
        return "rent_model_tier_unit";
    }

    /**
     * Keep these five INTEGER columns matched with the keys in toColumns and toObject; a column
     * missing here but written there would not be part of the declared schema.
     */
    @Override
    protected List<Column> getColumns() {
        List<Column> cols = new ArrayList<Column>();
        cols.add(new Column(COLUMN_RENT_MODEL_TIER_ID, "INTEGER"));
        cols.add(new Column(COLUMN_DATA_POINT_ID, "INTEGER"));
        cols.add(new Column(COLUMN_DATA_POINT_OPTION_ID, "INTEGER"));
        cols.add(new Column(COLUMN_START_UNIT, "INTEGER"));
        cols.add(new Column(COLUMN_END_UNIT, "INTEGER"));
        return cols;
    }
}
