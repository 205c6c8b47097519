/*
 * Maps payout model tiers to and from rows of the payout_model_tier table for the shared SQLite
 * persistence base class. The four column constants are used by the write conversion, the read
 * conversion and the column list, so a column that is added or renamed has to change in all three
 * places. Every column is an INTEGER holding an id or price value taken from the tier's getters.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.PayoutModel;

import java.util.ArrayList;
import java.util.List;

public class PayoutModelTierPersister extends SQLitePersister<PayoutModel.Tier> {

    public static final String COLUMN_PAYOUT_POLICY_ID = "payout_policy_id";
    public static final String COLUMN_BASE_PRICE       = "base_price";
    public static final String COLUMN_MAX_PRICE        = "max_price";
    public static final String COLUMN_WORK_TIER_ID     = "work_tier_id";
    
    public PayoutModelTierPersister(Database db) {
        super(db);
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#toColumns(java.lang.Object)
     */
    @Override
    protected ContentValues toColumns(PayoutModel.Tier tier) {
        // A null tier gives a null result, not an empty set of values.
        ContentValues result = null;
        if (tier != null) {
            result = new ContentValues();
            result.put (COLUMN_PAYOUT_POLICY_ID, tier.getPayoutPolicyId());
            // The base_price column is filled from the tier's base payout getter, and toObject
            // passes it back to setBasePayout, so the column name and the property name differ but
            // map to each other.
            result.put (COLUMN_BASE_PRICE, tier.getBasePayout());
            result.put (COLUMN_MAX_PRICE, tier.getMaxPrice());
            result.put (COLUMN_WORK_TIER_ID, tier.getWorkTierId());
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#toObject(android.content.ContentValues)
     */
    @Override
    protected PayoutModel.Tier toObject(ContentValues values) {
        PayoutModel.Tier result = null;
        if (values != null) {
            result = new PayoutModel.Tier();
            // ContentValues.getAsInteger returns null for a missing or unconvertible value, so a
            // row lacking a column hands null to the matching setter.
            result.setPayoutPolicyId(values.getAsInteger (COLUMN_PAYOUT_POLICY_ID));
            result.setBasePayout (values.getAsInteger (COLUMN_BASE_PRICE));
            result.setMaxPrice (values.getAsInteger (COLUMN_MAX_PRICE));
            result.setWorkTierId (values.getAsInteger (COLUMN_WORK_TIER_ID));
        }
        return result;
    }

    @Override
    public String getTableName() {
        return "payout_model_tier";
    }
    
    
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#getColumns()
     */
    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add (new SQLiteTableManager.Column (COLUMN_PAYOUT_POLICY_ID, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_BASE_PRICE, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_MAX_PRICE, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_WORK_TIER_ID, "INTEGER"));
        return result;
    }
}
