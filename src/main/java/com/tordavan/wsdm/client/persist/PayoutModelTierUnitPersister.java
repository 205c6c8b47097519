/*
 * Maps payout model tier units to and from rows of payout_model_tier_unit, supplying the table
 * name, an all-INTEGER column list and conversions in both directions for SQLitePersister. Each
 * unit row carries a data point id, a data point option id, the id of the payout tier it belongs
 * to, and start and end unit values. The five column constants tie the three methods together:
 * toColumns writes under them, toObject reads them back and getColumns declares them, so they must
 * change together.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.PayoutModel;

import java.util.ArrayList;
import java.util.List;

public class PayoutModelTierUnitPersister extends SQLitePersister<PayoutModel.TierUnit> {

    public static final String COLUMN_DATA_POINT_ID        = "data_point_id";
    public static final String COLUMN_DATA_POINT_OPTION_ID = "data_point_option_id";
    public static final String COLUMN_PAYOUT_TIER_ID       = "payout_tier_id";
    public static final String COLUMN_START_UNIT           = "start_unit";
    public static final String COLUMN_END_UNIT             = "end_unit";
    
    public PayoutModelTierUnitPersister(Database db) {
        super(db);
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#toColumns(java.lang.Object)
     */
    @Override
    protected ContentValues toColumns(PayoutModel.TierUnit tierUnit) {
        // Null input gives a null result; otherwise all five keys are put, including any getter
        // that returns null, which ContentValues stores as a null value.
        ContentValues result = null;
        if (tierUnit != null) {
            result = new ContentValues();
            result.put (COLUMN_DATA_POINT_ID, tierUnit.getDataPointId());
            result.put (COLUMN_DATA_POINT_OPTION_ID, tierUnit.getDataPointOptionId());
            result.put (COLUMN_PAYOUT_TIER_ID, tierUnit.getPayoutTierId());
            // Start and end units are stored as separate integer columns; nothing here checks that
            // start is not greater than end.
            result.put (COLUMN_START_UNIT, tierUnit.getStartUnit());
            result.put (COLUMN_END_UNIT, tierUnit.getEndUnit());
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#toObject(android.content.ContentValues)
     */
    @Override
    protected PayoutModel.TierUnit toObject(ContentValues values) {
        PayoutModel.TierUnit result = null;
        if (values != null) {
            result = new PayoutModel.TierUnit();
            // Each column is read with getAsInteger, so a missing or non-numeric value reaches the
            // setter as null rather than raising an exception.
            result.setDataPointId(values.getAsInteger (COLUMN_DATA_POINT_ID));
            result.setDataPointOptionId (values.getAsInteger (COLUMN_DATA_POINT_OPTION_ID));
            result.setPayoutTierId (values.getAsInteger (COLUMN_PAYOUT_TIER_ID));
            result.setStartUnit (values.getAsInteger (COLUMN_START_UNIT));
            result.setEndUnit (values.getAsInteger (COLUMN_END_UNIT));
        }
        return result;
    }

    @Override
    public String getTableName() {
        return "payout_model_tier_unit";
    }
    
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#getColumns()
     */
    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        // A fresh list is returned on each call, in the same order as the constants.
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        
        result.add (new SQLiteTableManager.Column (COLUMN_DATA_POINT_ID, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_DATA_POINT_OPTION_ID, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_PAYOUT_TIER_ID, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_START_UNIT, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_END_UNIT, "INTEGER"));
        
        return result;
    }

}
