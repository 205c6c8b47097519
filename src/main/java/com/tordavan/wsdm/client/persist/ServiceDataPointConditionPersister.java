package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.wsdm.client.model.ServiceDataPoint;

import java.util.List;

/**
 * The Class ServiceDataPointConditionPersister.
 */
public class ServiceDataPointConditionPersister extends DataPointMappingConditionPersister<ServiceDataPoint.Condition> {

	/** The Constant TABLE_NAME. */
	public static final String TABLE_NAME = "service_data_point_condition";
	
	/** The Constant COLUMN_SERVICE_DATA_POINT_ID. */
	public static final String COLUMN_SERVICE_DATA_POINT_ID = "service_data_point_id";

	//database persistence helpers
	/** The data point persister. */
	private DataPointPersister dataPointPersister;
	
	/** The data point option persister. */
	private DataPointOptionPersister dataPointOptionPersister;
	
	/** The service data point persister. */
	private ServiceDataPointPersister serviceDataPointPersister;


	/* (non-Javadoc)
	 * @see com.tordavan.wsdm.client.persist.DataPointMappingConditionPersister#getConditions()
	 */
	@Override
	public List<ServiceDataPoint.Condition> getConditions(){
		// Only conditions whose service data point row still exists in the service data point
		// table are returned, so conditions pointing at a removed service data point are left out.
		String where = COLUMN_SERVICE_DATA_POINT_ID + " IN (SELECT id FROM "+ServiceDataPointPersister.TABLE_NAME+")";
		// The second argument is false here, while ServiceDataPointPersister.getMappings passes
		// true to the same base method.
		return get(where,false);
	}

	/**
	 * Instantiates a new service data point condition persister.
	 *
	 * @param database the database
	 */
	public ServiceDataPointConditionPersister(Database database) {
		// The three persister fields are set separately after construction and stay null until
		// their setters are called.
		super(database);
	}

	/**
	 * Sets the data point persister.
	 *
	 * @param dataPointPersister the new data point persister
	 */
	public void setDataPointPersister(DataPointPersister dataPointPersister) {
		this.dataPointPersister = dataPointPersister;
	}

	/**
	 * Sets the data point option persister.
	 *
	 * @param dataPointOptionPersister the new data point option persister
	 */
	public void setDataPointOptionPersister(
			DataPointOptionPersister dataPointOptionPersister) {
		this.dataPointOptionPersister = dataPointOptionPersister;
	}


	/**
	 * Sets the service data point persister.
	 *
	 * @param serviceDataPointPersister the new service data point persister
	 */
	public void setServiceDataPointPersister(
			ServiceDataPointPersister serviceDataPointPersister) {
		this.serviceDataPointPersister = serviceDataPointPersister;
	}

	@Override
	protected ServiceDataPoint.Condition toDataPointMappingCondition(ContentValues cv) {
		return new ServiceDataPoint.Condition();
	}

	@Override
	public String getDataPointMapIdColumn() {
		// This column links a condition to its service data point and must match the column used
		// in the sub-select of getConditions.
		return COLUMN_SERVICE_DATA_POINT_ID;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

}
