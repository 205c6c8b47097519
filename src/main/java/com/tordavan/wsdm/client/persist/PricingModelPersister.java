/*
 * Persists PricingModel rows in the pricing_model table and, when a model is loaded, fills in its
 * related objects. Column conversion works like the other persisters, with the default payment
 * type stored as an integer value. setDependents walks a chain: the link rows from
 * PricingModelPolicyPersister give price policy ids, each id is resolved through the price policy
 * manager of WSDMClientActivity.getDatabase(), and each policy's tiers are then loaded along with
 * every tier's units and args. setPricingModelPolicyPersister has to be called before
 * setDependents runs, because that field is used without a null check.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.model.PricingModel;
import com.tordavan.wsdm.client.model.Service;

import java.util.ArrayList;
import java.util.List;

public class PricingModelPersister extends SQLitePersister<PricingModel> {

    public static final String COLUMN_NAME               = "name";
    public static final String COLUMN_COMPANY_ID         = "company_id";
    public static final String COLUMN_OVERRIDE_LIMIT     = "override_limit";
    public static final String COLUMN_MAX_PRICE          = "max_price";
    public static final String COLUMN_FLAGS              = "flags";
    public static final String COLUMN_DEFAULT_PAYMENT_TYPE = "payment_type";
    
    private PricingModelPolicyPersister pricingModelPolicyPersister;
    private PricePolicyPersister pricePolicyPersister;
    private int nop;

    public PricingModelPersister (Database database) {
        super(database);
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#toColumns(java.lang.Object)
     */
    @Override
    protected ContentValues toColumns(PricingModel model) {
        ContentValues result = null;
        if (model != null) {
            result = new ContentValues();
            result.put (COLUMN_NAME, model.getName());
            result.put (COLUMN_COMPANY_ID, model.getCompanyId());
            result.put (COLUMN_OVERRIDE_LIMIT, model.getOverrideLimit());
            result.put (COLUMN_MAX_PRICE, model.getMaxPrice());
            result.put (COLUMN_FLAGS, model.getFlags());
            // A null default payment type leaves the column out rather than storing null;
            // otherwise its integer value is stored.
            if (model.getDefaultPaymentType() != null) {
                result.put (COLUMN_DEFAULT_PAYMENT_TYPE, model.getDefaultPaymentType().getValue());
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#toObject(android.content.ContentValues)
     */
    @Override
    protected PricingModel toObject(ContentValues values) {
        PricingModel result = null;
        if (values != null) {
            result = new PricingModel();
            result.setName (values.getAsString (COLUMN_NAME));
            result.setCompanyId (values.getAsInteger (COLUMN_COMPANY_ID));
            result.setOverrideLimit (values.getAsInteger (COLUMN_OVERRIDE_LIMIT));
            result.setMaxPrice (values.getAsInteger (COLUMN_MAX_PRICE));
            result.setFlags (values.getAsInteger(COLUMN_FLAGS));
            // The null check on the raw value covers both an absent key and a stored null, leaving
            // the payment type unset; a stored integer goes through
            // Service.PaymentType.valueOf(int).
            if (values.get (COLUMN_DEFAULT_PAYMENT_TYPE)!= null) {
                result.setDefaultPaymentType(Service.PaymentType.valueOf (values.getAsInteger (COLUMN_DEFAULT_PAYMENT_TYPE).intValue()));
            }
        }
        return result;
    }

    /**
     * Injected after construction; setDependents reads this field directly.
     */
    public void setPricingModelPolicyPersister(PricingModelPolicyPersister pricingModelPolicyPersister) {
        this.pricingModelPolicyPersister = pricingModelPolicyPersister;
    }

    public void setPricePolicyPersister(PricePolicyPersister persister) {
        this.pricePolicyPersister = persister;
    }
    
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#setDependents(java.lang.Object)
     */
    @Override
    protected void setDependents(PricingModel model) {
        // For a model with id 7 this returns the link rows matching pricing_model_id=7, or an
        // empty list if the model has no id; the result is set on the model before it is checked.
        List<PricingModel.PricingModelPolicy> pmpolicies = pricingModelPolicyPersister.getPolicies(model);
        model.setPolicies (pmpolicies);
        if (pmpolicies != null && pmpolicies.size() > 0) {
            for (PricingModel.PricingModelPolicy pmp : pmpolicies) {
                int pricePolicyId = pmp.getPricePolicyId();
                // Price policies are fetched through the price policy manager of
                // WSDMClientActivity.getDatabase(); a link whose policy is not found is skipped.
                PricingModel.PricePolicy pp = WSDMClientActivity.getDatabase().getPricePolicyManager().get (pricePolicyId);
                if (pp != null) {
                    model.addPricePolicy (pp);
                    List<PricingModel.Tier> tiers = pp.getTiers();
                    // Tiers are queried only when the policy's list is null, so a policy already
                    // holding a list, even an empty one, keeps it, and its tiers' units and args
                    // are not revisited.
                    if (tiers == null) {
                        tiers = WSDMClientActivity.getDatabase().getPricingModelTierManager().getTiersByPricePolicyId (pp.getId());
                        pp.setTiers (tiers);
                        if (tiers != null) {
                            for (PricingModel.Tier tier : tiers) {
                                List<PricingModel.TierUnit> units = tier.getUnits();
                                // Units and args are each loaded only when null; for a tier with
                                // id 30, both queries use the where clause price_tier_id=30.
                                if (units == null) {
                                    units = WSDMClientActivity.getDatabase().getPriceTierUnitManager()
                                        .get ("price_tier_id=" + tier.getId());
                                    tier.setUnits (units);
                                }
                                List<PricingModel.TierArg> args = tier.getArgs();
                                if (args == null) {
                                    args = WSDMClientActivity.getDatabase().getPriceTierArgManager()
                                            .get ("price_tier_id=" + tier.getId());
                                    tier.setArgs (args);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        nop = 3;
    }

    @Override
    public String getTableName() {
        return "pricing_model";
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#getColumns()
     */
    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add (new SQLiteTableManager.Column (COLUMN_NAME, "TEXT"));
        result.add (new SQLiteTableManager.Column (COLUMN_COMPANY_ID, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_OVERRIDE_LIMIT, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_MAX_PRICE, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_FLAGS, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_DEFAULT_PAYMENT_TYPE, "INTEGER"));
        return result;
    }

}
