/*
 * Links services to rent models in the service_rent_model table, with one service id and one rent
 * model id per row. The OneToManyMappingPersister base receives the table name and columns, and is
 * told the service column is the primary side and the rent model column the secondary side. The
 * injected service and rent model persisters turn each stored id back into an object.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.RentModel;
import com.tordavan.wsdm.client.model.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Class ServiceRentModelMappingPersister.
 */
public class ServiceRentModelMappingPersister extends OneToManyMappingPersister<Service,RentModel> {


	//table columns
	/** The Constant COLUMN_SERVICE_ID. */
	public static final String COLUMN_SERVICE_ID = "service_id";
	
	/** The Constant COLUMN_RENT_MODEL_ID. */
	public static final String COLUMN_RENT_MODEL_ID = "rent_model_id";


	
	/** The Constant TABLE_NAME. */
	public static final String TABLE_NAME = "service_rent_model";


	//database persistence helpers
	/** The service persister. */
	private ServicePersister servicePersister;
	
	 /** The rent model persister. */
 	private RentModelPersister rentModelPersister;

	
	/**
	 * Neither persister may be null, since the row conversion methods below call them unchecked.
	 */
	public ServiceRentModelMappingPersister(SQLiteOpenHelper databaseHelper,
			ServicePersister servicePersister, RentModelPersister rentModelPersister) {
		super(databaseHelper);
		this.servicePersister = servicePersister;
		this.rentModelPersister = rentModelPersister;
	}


	@Override
	protected String getPrimaryColumn() {
		return COLUMN_SERVICE_ID;
	}

	@Override
	protected String getSecondaryColumn() {
		return COLUMN_RENT_MODEL_ID;
	}

	@Override
	protected Service toPrimaryObject(ContentValues cv) {
		// Looks up the service by the row's stored integer id, with one call per row.
		return servicePersister.get(cv.getAsInteger(COLUMN_SERVICE_ID));
	}

	@Override
	protected RentModel toSecondaryObject(ContentValues cv) {
		// Looks up the rent model by the row's stored integer id through rentModelPersister.
		return rentModelPersister.get(cv.getAsInteger(COLUMN_RENT_MODEL_ID));
	}

	@Override
	protected Collection<SQLiteTableManager.Column> getColumns() {
		// Declares the table's two INTEGER id columns, named by the same constants the column
		// getters return.
		List<SQLiteTableManager.Column> columns = new ArrayList<SQLiteTableManager.Column>();
		columns.add(new SQLiteTableManager.Column(COLUMN_SERVICE_ID, "INTEGER"));
		columns.add(new SQLiteTableManager.Column(COLUMN_RENT_MODEL_ID, "INTEGER"));
		return columns;
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}




}
