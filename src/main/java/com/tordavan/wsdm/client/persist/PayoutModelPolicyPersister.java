/*
 * Stores PayoutModel.Policy rows in "payout_model_policy", each holding three integer references:
 * a payout model id, a job id and a service id. toColumns and toObject move those three ids
 * between the object and a ContentValues row, and getColumns declares them as INTEGER columns.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.PayoutModel;

import java.util.ArrayList;
import java.util.List;

public class PayoutModelPolicyPersister extends SQLitePersister<PayoutModel.Policy> {
    public static final String COLUMN_PAYOUT_MODEL_ID = "payout_model_id";
    public static final String COLUMN_JOB_ID = "job_id";
    public static final String COLUMN_SERVICE_ID = "service_id";

    public PayoutModelPolicyPersister(Database database) {
        super(database);
    }

    @Override
    protected ContentValues toColumns(PayoutModel.Policy object) {
        // A null policy gives null; each id is put as given, so a null id is stored as a null
        // value.
        ContentValues result = null;
        if (object != null) {
            result = new ContentValues();
            result.put(COLUMN_PAYOUT_MODEL_ID, object.getPayoutModelId());
            result.put(COLUMN_JOB_ID, object.getJobId());
            result.put(COLUMN_SERVICE_ID, object.getServiceId());
        }
        return result;
    }

    @Override
    protected PayoutModel.Policy toObject(ContentValues columns) {
        // A null row gives a null policy; the ids come back as Integer objects from the same keys
        // toColumns wrote.
        PayoutModel.Policy result = null;
        if (columns != null) {
            result = new PayoutModel.Policy();
            result.setPayoutModelId(columns.getAsInteger(COLUMN_PAYOUT_MODEL_ID));
            result.setJobId(columns.getAsInteger(COLUMN_JOB_ID));
            result.setServiceId(columns.getAsInteger(COLUMN_SERVICE_ID));
        }
        return result;
    }

    @Override
    public String getTableName() {
        return "payout_model_policy";
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        // Names and types match the keys used by both conversions.
        result.add(new SQLiteTableManager.Column(COLUMN_PAYOUT_MODEL_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_JOB_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_SERVICE_ID, "INTEGER"));
        return result;
    }
}
