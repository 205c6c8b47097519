/*
 * Maps PricingModel.TierArg objects to and from rows of the pricing_model_tier_arg table. Each arg
 * has four integer fields: data point, price tier, rate and unit count. toColumns and toObject are
 * the two directions of the same mapping, and getColumns declares those keys as the table schema.
 * All three overrides, plus getTableName, must agree on the COLUMN_ names. The Database passed to
 * the constructor is handed to the inherited SQLitePersister.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.PricingModel;
import com.tordavan.wsdm.client.model.PricingModel.TierArg;

import java.util.ArrayList;
import java.util.List;

/**
 * Persister for each of the {@code PricingModel} tier argument items.
 * 
 * @see PricingModelTierPersister
 * @see PricingModel
 * @see PricingModel.TierArg
 */
public class PricingModelTierArgPersister extends SQLitePersister<TierArg> {

    /** Data point ID. */
    public final static String COLUMN_DATA_POINT_ID = "data_point_id";
    /** Price tier ID. */
    public final static String COLUMN_PRICE_TIER_ID = "price_tier_id";
    /** Rate/charge per unit. */
    public final static String COLUMN_RATE = "rate";
    /** Unit count. */
    public final static String COLUMN_UNIT_COUNT = "unit_count";

    /**
     * Ctor. 
     */
    public PricingModelTierArgPersister(Database db) {
        super(db);
    }

    /**
     * Builds one ContentValues keyed by the COLUMN_ constants. A null object yields null, not an
     * empty set, so callers of this hook get null back for null input. Every key put here must
     * also be declared in getColumns and read in toObject, or the value will not survive a save
     * and load.
     */
    @Override
    protected ContentValues toColumns(TierArg object) {
        ContentValues columns = null;
        if (object != null) {
            columns = new ContentValues();
            columns.put(COLUMN_DATA_POINT_ID, object.getDataPointId());
            columns.put(COLUMN_PRICE_TIER_ID, object.getPriceTierId());
            columns.put(COLUMN_RATE, object.getRate());
            columns.put(COLUMN_UNIT_COUNT, object.getUnitCount());
        }
        return columns;
    }

    /**
     * Reverse of toColumns. Each field is read with getAsInteger, which returns null when a key is
     * absent or its value cannot be converted, and that result is passed to the setter unchanged.
     */
    @Override
    protected TierArg toObject(ContentValues columns) {
        TierArg obj = null;
        if (columns != null) {
            obj = new TierArg();
            obj.setDataPointId(columns.getAsInteger(COLUMN_DATA_POINT_ID));
            obj.setPriceTierId(columns.getAsInteger(COLUMN_PRICE_TIER_ID));
            obj.setRate(columns.getAsInteger(COLUMN_RATE));
            obj.setUnitCount(columns.getAsInteger(COLUMN_UNIT_COUNT));
        }
        return obj;
    }

    @Override
    public String getTableName() {
        return "pricing_model_tier_arg";
    }

    /**
     * All four fields are declared INTEGER, rate included, which matches the getAsInteger reads in
     * toObject.
     */
    @Override
    protected List<Column> getColumns() {
        List<Column> cols = new ArrayList<Column>();
        cols.add(new Column(COLUMN_DATA_POINT_ID, "INTEGER"));
        cols.add(new Column(COLUMN_PRICE_TIER_ID, "INTEGER"));
        cols.add(new Column(COLUMN_RATE, "INTEGER"));
        cols.add(new Column(COLUMN_UNIT_COUNT, "INTEGER"));
        return cols;
    }
}
