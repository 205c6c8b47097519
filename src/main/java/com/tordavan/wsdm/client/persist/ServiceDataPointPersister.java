package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.IPersistentObject;
import com.tordavan.wsdm.client.model.ServiceDataPoint;

import java.util.List;

/**
 * The Class ServiceDataPointPersister.
 */
public class ServiceDataPointPersister extends BaseDataPointMappingPersister<ServiceDataPoint> {

    //table identifiers
    /** The Constant TABLE_NAME. */
    public static final String TABLE_NAME = "service_data_point";

    //table columns
    /** The Constant COLUMN_SERVICE_ID. */
    public static final String COLUMN_SERVICE_ID = "service_id";

    /**
     * Instantiates a new service data point persister.
     *
     * @param database the database
     */
    public ServiceDataPointPersister(Database database) {
        super(database);
    }


    @Override
    public List<ServiceDataPoint> getMappings(IPersistentObject object) {
        // The id is concatenated into the SQL text, so object must not be null; a null id gives
        // "service_id=null", which matches no row in SQL.
        return get(COLUMN_SERVICE_ID + "=" + object.getId(), true);
    }


    @Override
    protected ServiceDataPoint toDataPointMap(ContentValues cv) {
        return new ServiceDataPoint();
    }


    @Override
    public String getTableName() {
        return TABLE_NAME;
    }


    @Override
    public String getDataPointMapIdColumn() {
        // Here the map id column is the owning service id, whereas the condition table links
        // through service_data_point_id.
        return COLUMN_SERVICE_ID;
    }

}
