/*
 * Maps price policies, an inner type of PricingModel, to and from the price_policy table with
 * three INTEGER columns: the policy id, a job id and a service id. The column constants are shared
 * by the write and read conversions and by the column list given to SQLitePersister.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.PricingModel;

import java.util.ArrayList;
import java.util.List;

public class PricePolicyPersister extends SQLitePersister<PricingModel.PricePolicy> {
	public static final String COLUMN_PRICE_POLICY_ID = "price_policy_id";
	public static final String COLUMN_JOB_ID          = "job_id";
	public static final String COLUMN_SERVICE_ID      = "service_id";
	
	public PricePolicyPersister(Database db) {
		super(db);
	}

	/* (non-Javadoc)
	 * @see com.tordavan.android.persist.sqlite.SQLitePersister#toColumns(java.lang.Object)
	 */
	@Override
	protected ContentValues toColumns(PricingModel.PricePolicy pricePolicy) {
		ContentValues result = null;
		if (pricePolicy != null) {
			result = new ContentValues();
			// The policy id comes from getPricePolicyId() and is stored alongside the job and
			// service ids; a null policy gives null.
			result.put (COLUMN_PRICE_POLICY_ID, pricePolicy.getPricePolicyId());
			result.put (COLUMN_JOB_ID, pricePolicy.getJobId());
			result.put (COLUMN_SERVICE_ID, pricePolicy.getServiceId());
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.tordavan.android.persist.sqlite.SQLitePersister#toObject(android.content.ContentValues)
	 */
	@Override
	protected PricingModel.PricePolicy toObject(ContentValues values) {
		PricingModel.PricePolicy result = null;
		if (values != null) {
			result = new PricingModel.PricePolicy();
			// The policy id column is read as a Long and passed to setId, while the job and
			// service columns are read as Integers; any missing column gives null.
			result.setId (values.getAsLong (COLUMN_PRICE_POLICY_ID));
			result.setJobId (values.getAsInteger (COLUMN_JOB_ID));
			result.setServiceId(values.getAsInteger (COLUMN_SERVICE_ID));
		}
		return result;
	}

	@Override
	public String getTableName() {
		return "price_policy";
	}
	
	
	/* (non-Javadoc)
	 * @see com.tordavan.android.persist.sqlite.SQLitePersister#getColumns()
	 */
	@Override
	protected List<SQLiteTableManager.Column> getColumns() {
		List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
		// SQLite INTEGER holds 64-bit values, so the Long read of the policy id fits this column
		// type.
		result.add (new SQLiteTableManager.Column (COLUMN_PRICE_POLICY_ID, "INTEGER"));
		result.add (new SQLiteTableManager.Column (COLUMN_JOB_ID, "INTEGER"));
		result.add (new SQLiteTableManager.Column (COLUMN_SERVICE_ID, "INTEGER"));
		return result;
	}

}
