/*
 * Links services to pricing models in the service_pricing_model table, with one service id and one
 * pricing model id per row. The subclass gives the OneToManyMappingPersister base the table name,
 * the column list, and which column is the primary (service) side and which is the secondary
 * (pricing model) side. The two injected persisters turn the stored ids back into Service and
 * PricingModel objects.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.PricingModel;
import com.tordavan.wsdm.client.model.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Class ServicePricingModelMappingPersister.
 */
public class ServicePricingModelMappingPersister extends OneToManyMappingPersister<Service,PricingModel> {


	//table columns
	/** The Constant COLUMN_SERVICE_ID. */
	public static final String COLUMN_SERVICE_ID = "service_id";
	
	/** The Constant COLUMN_PRICING_MODEL_ID. */
	public static final String COLUMN_PRICING_MODEL_ID = "pricing_model_id";


	
	/** The Constant TABLE_NAME. */
	public static final String TABLE_NAME = "service_pricing_model";


	//database persistence helpers
	/** The service persister. */
	private ServicePersister servicePersister;
	
	 /** The pricing model persister. */
 	private PricingModelPersister pricingModelPersister;

	
	/**
	 * Both persisters must be non-null, because the conversion overrides use them directly.
	 */
	public ServicePricingModelMappingPersister(SQLiteOpenHelper databaseHelper,
			ServicePersister servicePersister, PricingModelPersister pricingModelPersister) {
		super(databaseHelper);
		this.servicePersister = servicePersister;
		this.pricingModelPersister = pricingModelPersister;
	}


	@Override
	protected String getPrimaryColumn() {
		return COLUMN_SERVICE_ID;
	}

	@Override
	protected String getSecondaryColumn() {
		return COLUMN_PRICING_MODEL_ID;
	}

	@Override
	protected Service toPrimaryObject(ContentValues cv) {
		// Each row's service id is resolved with one servicePersister lookup.
		return servicePersister.get(cv.getAsInteger(COLUMN_SERVICE_ID));
	}

	@Override
	protected PricingModel toSecondaryObject(ContentValues cv) {
		// Each row's pricing model id is resolved with one pricingModelPersister lookup.
		return pricingModelPersister.get(cv.getAsInteger(COLUMN_PRICING_MODEL_ID));
	}

	@Override
	protected Collection<SQLiteTableManager.Column> getColumns() {
		// Declares only the two INTEGER id columns. Their names are the constants the column
		// getters above return, so the schema matches the lookups.
		List<SQLiteTableManager.Column> columns = new ArrayList<SQLiteTableManager.Column>();
		columns.add(new SQLiteTableManager.Column(COLUMN_SERVICE_ID, "INTEGER"));
		columns.add(new SQLiteTableManager.Column(COLUMN_PRICING_MODEL_ID, "INTEGER"));
		return columns;
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}




}
