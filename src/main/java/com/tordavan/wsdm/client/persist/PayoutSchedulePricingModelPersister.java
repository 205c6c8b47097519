/*
 * Maps the pricing models attached to payout schedules to and from rows of
 * payout_schedule_pricing_model, each holding a TEXT name and the INTEGER id of its payout
 * schedule. Like the other persisters, it gives SQLitePersister a table name, a column list and
 * conversions in both directions that share the column constants.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.PayoutSchedule;

import java.util.ArrayList;
import java.util.List;

public class PayoutSchedulePricingModelPersister extends SQLitePersister<PayoutSchedule.PricingModel> {
    
    public static final String COLUMN_PAYOUT_SCHEDULE_ID = "payout_schedule_id";
    public static final String COLUMN_NAME               = "name";
    
    public PayoutSchedulePricingModelPersister(Database db) {
        super(db);
    }
    
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#toColumns(java.lang.Object)
     */
    @Override
    protected ContentValues toColumns(PayoutSchedule.PricingModel pricingModel) {
        ContentValues result = null;
        if (pricingModel != null) {
            result = new ContentValues();
            // Keys are looked up by name, so the put order here can differ from getColumns without
            // effect.
            result.put (COLUMN_NAME, pricingModel.getName());
            result.put (COLUMN_PAYOUT_SCHEDULE_ID, pricingModel.getPayoutScheduleId());
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#toObject(android.content.ContentValues)
     */
    @Override
    protected PayoutSchedule.PricingModel toObject(ContentValues values) {
        PayoutSchedule.PricingModel result = null;
        if (values != null) {
            // A null ContentValues gives null; otherwise the name and schedule id are read back,
            // each null when its column is missing.
            result = new PayoutSchedule.PricingModel();
            result.setName  (values.getAsString(COLUMN_NAME));
            result.setPayoutScheduleId (values.getAsInteger (COLUMN_PAYOUT_SCHEDULE_ID));
        }
        return result;
    }

    @Override
    public String getTableName() {
        return "payout_schedule_pricing_model";
    }
    
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#getColumns()
     */
    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();

        // The schedule id column is INTEGER, matching the getAsInteger read in toObject.
        result.add (new SQLiteTableManager.Column (COLUMN_NAME, "TEXT"));
        result.add (new SQLiteTableManager.Column (COLUMN_PAYOUT_SCHEDULE_ID, "INTEGER"));

        return result;
    }
}
