/*
 * Maps PricingModel.TierUnit objects to and from rows of the pricing_model_tier_unit table. Each
 * unit row ties a data point and one of its options to a price tier, with start and end unit
 * bounds for a range. All five fields are integers. toColumns writes them under the COLUMN_ keys,
 * toObject reads the same keys back, and getColumns declares those keys as the schema the
 * inherited SQLitePersister works with.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.PricingModel;
import com.tordavan.wsdm.client.model.PricingModel.TierUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Persister for each of the {@code PricingModel} tier unit items.
 * 
 * @see PricingModelTierPersister
 * @see PricingModel
 * @see PricingModel.TierUnit
 */
public class PricingModelTierUnitPersister extends SQLitePersister<TierUnit> {

    /** Data point ID. */
    public final static String COLUMN_DATA_POINT_ID = "data_point_id";
    /** Data point option ID. */
    public final static String COLUMN_DATA_POINT_OPTION_ID = "data_point_option_id";
    /** Price tier ID. */
    public final static String COLUMN_PRICE_TIER_ID = "price_tier_id";
    /** Start of unit range. */
    public final static String COLUMN_START_UNIT = "start_unit";
    /** End of unit range. */
    public final static String COLUMN_END_UNIT = "end_unit";

    /**
     * Ctor. 
     */
    public PricingModelTierUnitPersister(Database db) {
        super(db);
    }

    /**
     * Returns null for a null object. Otherwise it returns five entries, one for each COLUMN_
     * constant. Start and end unit are stored exactly as the object holds them, and no ordering
     * between the two bounds is checked here.
     */
    @Override
    protected ContentValues toColumns(TierUnit object) {
        ContentValues columns = null;
        if (object != null) {
            columns = new ContentValues();
            columns.put(COLUMN_DATA_POINT_ID, object.getDataPointId());
            columns.put(COLUMN_DATA_POINT_OPTION_ID, object.getDataPointOptionId());
            columns.put(COLUMN_PRICE_TIER_ID, object.getPriceTierId());
            columns.put(COLUMN_START_UNIT, object.getStartUnit());
            columns.put(COLUMN_END_UNIT, object.getEndUnit());
        }
        return columns;
    }

    /**
     * Rebuilds a TierUnit from a row's values. getAsInteger yields null for an absent or
     * non-integer value, and each setter receives that null unchanged.
     */
    @Override
    protected TierUnit toObject(ContentValues columns) {
        TierUnit obj = null;
        if (columns != null) {
            obj = new TierUnit();
            obj.setDataPointId(columns.getAsInteger(COLUMN_DATA_POINT_ID));
            obj.setDataPointOptionId(columns.getAsInteger(COLUMN_DATA_POINT_OPTION_ID));
            obj.setPriceTierId(columns.getAsInteger(COLUMN_PRICE_TIER_ID));
            obj.setStartUnit(columns.getAsInteger(COLUMN_START_UNIT));
            obj.setEndUnit(columns.getAsInteger(COLUMN_END_UNIT));
        }
        return obj;
    }

    @Override
    public String getTableName() {
        return "pricing_model_tier_unit";
    }

    /**
     * The five INTEGER columns declared here must match the keys written in toColumns and read in
     * toObject. Adding a field means touching all three places.
     */
    @Override
    protected List<Column> getColumns() {
        List<Column> cols = new ArrayList<Column>();
        cols.add(new Column(COLUMN_DATA_POINT_ID, "INTEGER"));
        cols.add(new Column(COLUMN_DATA_POINT_OPTION_ID, "INTEGER"));
        cols.add(new Column(COLUMN_PRICE_TIER_ID, "INTEGER"));
        cols.add(new Column(COLUMN_START_UNIT, "INTEGER"));
        cols.add(new Column(COLUMN_END_UNIT, "INTEGER"));
        return cols;
    }
}
