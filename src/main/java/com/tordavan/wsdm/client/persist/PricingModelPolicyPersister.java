/*
 * Stores the links between pricing models and price policies in pricing_model_policy, one row per
 * pair of ids. Besides the usual conversions for SQLitePersister, it offers getPolicies, which
 * builds a where clause from a model's id and runs it through the inherited get(String).
 * PricingModelPersister uses that method while loading a model's dependents.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.PricingModel;

import java.util.ArrayList;
import java.util.List;

public class PricingModelPolicyPersister extends SQLitePersister<PricingModel.PricingModelPolicy> {

    public static final String COLUMN_PRICING_MODEL_ID = "pricing_model_id";
    public static final String COLUMN_PRICE_POLICY_ID  = "price_policy_id";
    
    public PricingModelPolicyPersister (Database database) {
        super(database);
    }
    
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#toColumns(java.lang.Object)
     */
    @Override
    protected ContentValues toColumns(PricingModel.PricingModelPolicy priceModelPolicy) {
        ContentValues result = null;
        if (priceModelPolicy != null) {
            result = new ContentValues();
            // Both ids go to INTEGER columns; a null link gives null values rather than an empty
            // set.
            result.put (COLUMN_PRICE_POLICY_ID, priceModelPolicy.getPricePolicyId());
            result.put (COLUMN_PRICING_MODEL_ID, priceModelPolicy.getPricingModelId());
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#toObject(android.content.ContentValues)
     */
    @Override
    protected PricingModel.PricingModelPolicy toObject(ContentValues values) {
        PricingModel.PricingModelPolicy result = null;
        if (values != null) {
            result = new PricingModel.PricingModelPolicy();
            // Either id is null if its column is missing from the row.
            result.setPricePolicyId (values.getAsInteger (COLUMN_PRICE_POLICY_ID));
            result.setPricingModelId (values.getAsInteger (COLUMN_PRICING_MODEL_ID));
        }
        return result;
    }

    @Override
    public String getTableName() {
        return "pricing_model_policy";
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#getColumns()
     */
    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add (new SQLiteTableManager.Column (COLUMN_PRICING_MODEL_ID, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_PRICE_POLICY_ID, "INTEGER"));
        return result;
    }
    
    /**
     * Returns the policies linked to the given model, or an empty list if it has no id.
     */
    public List<PricingModel.PricingModelPolicy> getPolicies (PricingModel model) {
        List<PricingModel.PricingModelPolicy> result;
        // A null model is treated the same as a model without an id, and in both cases a new
        // ArrayList is returned without touching the database.
        if (model == null || model.getId() == null) {
            result = new ArrayList<PricingModel.PricingModelPolicy>();
        }
        else {
            // For a model whose id is 7 the clause is pricing_model_id=7; the id is concatenated
            // into the SQL text, not bound as a parameter.
            String where = COLUMN_PRICING_MODEL_ID + "=" + model.getId();
            result = get (where);
        }
        return result;
    }
}
