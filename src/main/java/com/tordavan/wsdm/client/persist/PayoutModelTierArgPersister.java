/*
 * Persists PayoutModel.TierArg rows in "payout_model_tier_arg": a data point id, a payout tier id,
 * a rate and a unit count, all integers. The two conversions and getColumns share the four COLUMN_
 * constants, so renaming one changes the key in every place at once.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.PayoutModel;

import java.util.ArrayList;
import java.util.List;

public class PayoutModelTierArgPersister extends SQLitePersister<PayoutModel.TierArg> {
    public static final String COLUMN_DATA_POINT_ID = "data_point_id";
    public static final String COLUMN_PAYOUT_TIER_ID = "payout_tier_id";
    public static final String COLUMN_RATE = "rate";
    public static final String COLUMN_UNIT_COUNT = "unit_count";

    public PayoutModelTierArgPersister(Database database) {
        super(database);
    }

    @Override
    protected ContentValues toColumns(PayoutModel.TierArg object) {
        // A null TierArg gives null rather than an empty row.
        ContentValues result = null;
        if (object != null) {
            result = new ContentValues();
            result.put(COLUMN_DATA_POINT_ID, object.getDataPointId());
            result.put(COLUMN_PAYOUT_TIER_ID, object.getPayoutTierId());
            result.put(COLUMN_RATE, object.getRate());
            result.put(COLUMN_UNIT_COUNT, object.getUnitCount());
        }
        return result;
    }

    @Override
    protected PayoutModel.TierArg toObject(ContentValues columns) {
        // Each field is read back as Integer from the key toColumns wrote, and a key absent from
        // the row leaves the matching field set to null.
        PayoutModel.TierArg result = null;
        if (columns != null) {
            result = new PayoutModel.TierArg();
            result.setDataPointId(columns.getAsInteger(COLUMN_DATA_POINT_ID));
            result.setPayoutTierId(columns.getAsInteger(COLUMN_PAYOUT_TIER_ID));
            result.setRate(columns.getAsInteger(COLUMN_RATE));
            result.setUnitCount(columns.getAsInteger(COLUMN_UNIT_COUNT));
        }
        return result;
    }

    @Override
    public String getTableName() {
        return "payout_model_tier_arg";
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        // All four columns are INTEGER, matching the getAsInteger reads in toObject.
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_DATA_POINT_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_PAYOUT_TIER_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_RATE, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_UNIT_COUNT, "INTEGER"));
        return result;
    }
}
