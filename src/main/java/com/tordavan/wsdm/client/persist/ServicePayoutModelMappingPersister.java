/*
 * Links services to payout models in the service_payout_model table, with one service id and one
 * payout model id per row. The OneToManyMappingPersister base is told which column is the primary
 * (service) side and which is the secondary (payout model) side, and gets the table name and
 * column list. The injected service and payout model persisters rebuild each row's ids into full
 * objects.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.PayoutModel;
import com.tordavan.wsdm.client.model.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Class ServicePayoutModelMappingPersister.
 */
public class ServicePayoutModelMappingPersister extends OneToManyMappingPersister<Service,PayoutModel> {


	//table columns
	/** The Constant COLUMN_SERVICE_ID. */
	public static final String COLUMN_SERVICE_ID = "service_id";
	
	/** The Constant COLUMN_PAYOUT_MODEL_ID. */
	public static final String COLUMN_PAYOUT_MODEL_ID = "payout_model_id";


	
	/** The Constant TABLE_NAME. */
	public static final String TABLE_NAME = "service_payout_model";


	//database persistence helpers
	/** The service persister. */
	private ServicePersister servicePersister;
	
	 /** The payout model persister. */
 	private PayoutModelPersister payoutModelPersister;

	
	/**
	 * Neither persister may be null, since the toPrimaryObject and toSecondaryObject overrides
	 * call them without a check.
	 */
	public ServicePayoutModelMappingPersister(SQLiteOpenHelper databaseHelper,
			ServicePersister servicePersister, PayoutModelPersister payoutModelPersister) {
		super(databaseHelper);
		this.servicePersister = servicePersister;
		this.payoutModelPersister = payoutModelPersister;
	}


	@Override
	protected String getPrimaryColumn() {
		return COLUMN_SERVICE_ID;
	}

	@Override
	protected String getSecondaryColumn() {
		return COLUMN_PAYOUT_MODEL_ID;
	}

	@Override
	protected Service toPrimaryObject(ContentValues cv) {
		// Rebuilds the service by looking up its stored integer id, which takes one
		// servicePersister call per row.
		return servicePersister.get(cv.getAsInteger(COLUMN_SERVICE_ID));
	}

	@Override
	protected PayoutModel toSecondaryObject(ContentValues cv) {
		// Rebuilds the payout model by looking up its stored integer id through
		// payoutModelPersister.
		return payoutModelPersister.get(cv.getAsInteger(COLUMN_PAYOUT_MODEL_ID));
	}

	@Override
	protected Collection<SQLiteTableManager.Column> getColumns() {
		// Declares the table's two INTEGER id columns. They use the same constants that the
		// primary and secondary column getters return.
		List<SQLiteTableManager.Column> columns = new ArrayList<SQLiteTableManager.Column>();
		columns.add(new SQLiteTableManager.Column(COLUMN_SERVICE_ID, "INTEGER"));
		columns.add(new SQLiteTableManager.Column(COLUMN_PAYOUT_MODEL_ID, "INTEGER"));
		return columns;
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}




}
