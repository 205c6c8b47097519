/*
 * Maps PayoutModel objects to the "payout_model" table: a pricing model id, flags, minimum and
 * maximum payout, and a type. The type is stored as its integer value and rebuilt through
 * PayoutModel.Type.valueOf, and a null type is left out of the row rather than stored.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.PayoutModel;

import java.util.ArrayList;
import java.util.List;

public class PayoutModelPersister extends SQLitePersister<PayoutModel> {
    public static final String COLUMN_PRICING_MODEL_ID = "pricing_model_id";

    public static final String COLUMN_FLAGS = "flags";
    public static final String COLUMN_MIN_PAYOUT = "min_payout";
    public static final String COLUMN_MAX_PAYOUT = "max_payout";
    public static final String COLUMN_TYPE = "type";

    public PayoutModelPersister(Database database) {
        super(database);
    }

    @Override
    protected ContentValues toColumns(PayoutModel object) {
        ContentValues result = null;
        if (object != null) {
            result = new ContentValues();
            result.put(COLUMN_PRICING_MODEL_ID, object.getPricingModelId());
            result.put(COLUMN_FLAGS, object.getFlags());
            result.put(COLUMN_MIN_PAYOUT, object.getMinPayout());
            result.put(COLUMN_MAX_PAYOUT, object.getMaxPayout());
            // A null type puts no type key at all, so getValue is only called on a non-null type.
            if (object.getType() != null) {
                result.put(COLUMN_TYPE, object.getType().getValue());
            }
        }
        return result;
    }

    @Override
    protected PayoutModel toObject(ContentValues columns) {
        PayoutModel result = null;
        if (columns != null) {
            result = new PayoutModel();
            result.setPricingModelId(columns.getAsInteger(COLUMN_PRICING_MODEL_ID));
            // All four numeric fields are read as Integer to match the INTEGER columns.
            result.setFlags(columns.getAsInteger(COLUMN_FLAGS));
            result.setMinPayout(columns.getAsInteger(COLUMN_MIN_PAYOUT));
            result.setMaxPayout(columns.getAsInteger(COLUMN_MAX_PAYOUT));
            // Checking the raw value first keeps a missing or null type from reaching valueOf, and
            // such a row yields a PayoutModel with no type set. A stored 2, for example, becomes
            // PayoutModel.Type.valueOf(2).
            if (columns.get(COLUMN_TYPE) != null) {
                result.setType(PayoutModel.Type.valueOf(columns.getAsInteger(COLUMN_TYPE)));
            }
        }
        return result;
    }

    @Override
    public String getTableName() {
        return "payout_model";
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_PRICING_MODEL_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_FLAGS, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_MIN_PAYOUT, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_MAX_PAYOUT, "INTEGER"));
        // Type is stored as an INTEGER, the value produced by getValue in toColumns.
        result.add(new SQLiteTableManager.Column(COLUMN_TYPE, "INTEGER"));
        return result;
    }
}
