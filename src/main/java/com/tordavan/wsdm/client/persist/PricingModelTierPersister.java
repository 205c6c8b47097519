/*
 * Maps PricingModel.Tier objects to and from rows of the pricing_model_tier table. Each tier row
 * holds a parent price policy ID, base and max price, and a work tier ID, all integers. Besides
 * the toColumns/toObject pair and the getColumns schema, this persister adds one lookup:
 * getTiersByPricePolicyId. That method fetches the tiers belonging to a single price policy
 * through the inherited get.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.PricingModel;
import com.tordavan.wsdm.client.model.PricingModel.Tier;

import java.util.ArrayList;
import java.util.List;

/**
 * Persister for each of the {@code PricingModel} tier items.
 * 
 * @see PricingModelTierArgPersister
 * @see PricingModel
 */
public class PricingModelTierPersister extends SQLitePersister<Tier> {

    /** Parent price model ID. */
    public final static String COLUMN_PRICE_POLICY_ID = "price_policy_id";
    /** Base price of this tier. */
    public final static String COLUMN_BASE_PRICE = "base_price";
    /** Max price of this tier. */
    public final static String COLUMN_MAX_PRICE = "max_price";
    /** Work tier ID. */
    public final static String COLUMN_WORK_TIER_ID = "work_tier_id";

    /**
     * Ctor. 
     */
    public PricingModelTierPersister(Database db) {
        super(db);
    }

    /**
     * Null input yields null. Otherwise the result holds all four keys, in the order getColumns
     * declares them.
     */
    @Override
    protected ContentValues toColumns(Tier object) {
        ContentValues columns = null;
        if (object != null) {
            columns = new ContentValues();
            columns.put(COLUMN_PRICE_POLICY_ID, object.getPricePolicyId());
            columns.put(COLUMN_BASE_PRICE, object.getBasePrice());
            columns.put(COLUMN_MAX_PRICE, object.getMaxPrice());
            columns.put(COLUMN_WORK_TIER_ID, object.getWorkTierId());
        }
        return columns;
    }

    /**
     * Each column is read back with getAsInteger. A key missing from the row comes back as null
     * and is handed to the setter as is.
     */
    @Override
    protected Tier toObject(ContentValues columns) {
        Tier obj = null;
        if (columns != null) {
            obj = new Tier();
            obj.setPricePolicyId(columns.getAsInteger(COLUMN_PRICE_POLICY_ID));
            obj.setBasePrice(columns.getAsInteger(COLUMN_BASE_PRICE));
            obj.setMaxPrice(columns.getAsInteger(COLUMN_MAX_PRICE));
            obj.setWorkTierId(columns.getAsInteger(COLUMN_WORK_TIER_ID));
        }
        return obj;
    }

    @Override
    public String getTableName() {
        return "pricing_model_tier";
    }

    /**
     * Keep this list in step with the COLUMN_ constants; price_policy_id is the column that
     * getTiersByPricePolicyId filters on.
     */
    @Override
    protected List<Column> getColumns() {
        List<Column> cols = new ArrayList<Column>();
        cols.add(new Column(COLUMN_PRICE_POLICY_ID, "INTEGER"));
        cols.add(new Column(COLUMN_BASE_PRICE, "INTEGER"));
        cols.add(new Column(COLUMN_MAX_PRICE, "INTEGER"));
        cols.add(new Column(COLUMN_WORK_TIER_ID, "INTEGER"));
        return cols;
    }
    
    /**
     * Builds the selection text by concatenating column, "=" and the ID, so pricePolicyId 42 gives
     * "price_policy_id=42". It returns whatever list the inherited get yields for that selection.
     * Since the ID is a long, the text is always a plain number comparison.
     */
    public List<Tier> getTiersByPricePolicyId(long pricePolicyId) {
        return get(COLUMN_PRICE_POLICY_ID
                + "="
                + pricePolicyId);
    }
}
