/*
 * Stores data point mappings keyed by a payment type value in "payment_type_data_point". Lookups
 * take either a persistent object, whose id is used as the payment type, or the payment type
 * integer itself. initializeTable seeds seven fixed rows after the base table setup.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.IPersistentObject;
import com.tordavan.wsdm.client.model.PaymentTypeDataPoint;
import com.tordavan.wsdm.client.model.Service;

import java.util.List;

public class PaymentTypeDataPointPersister extends BaseDataPointMappingPersister<PaymentTypeDataPoint> {
    public static final String TABLE_NAME = "payment_type_data_point";

    public static final String COLUMN_PAYMENT_TYPE = "payment_type";

    public PaymentTypeDataPointPersister(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }

    @Override
    public List<PaymentTypeDataPoint> getMappings(IPersistentObject object) {
        // Treats the object's id as the payment type, so object and its id must be non-null.
        return getMappings(object.getId().intValue());
    }

    public List<PaymentTypeDataPoint> getMappings(int paymentType) {
        // For paymentType 3 the selection is "payment_type=3".
        return get(COLUMN_PAYMENT_TYPE + "=" + paymentType, true);
    }

    @Override
    protected String getDataPointMapIdColumn() {
        return COLUMN_PAYMENT_TYPE;
    }

    @Override
    protected PaymentTypeDataPoint toDataPointMap(ContentValues columns) {
        // Creates a blank PaymentTypeDataPoint without reading columns.
        return new PaymentTypeDataPoint();
    }

    @Override
    public void initializeTable(boolean deleteTable, SQLiteDatabase database) throws SQLException {
        // The base setup runs before the seed INSERT, which needs the table in place.
        super.initializeTable(deleteTable, database);

        // Builds one INSERT of seven rows for the Check payment type, with ids 100000 to 100006,
        // each row's data_point_id equal to its own id, and flags 1 on the first two rows and 0 on
        // the other five.
        StringBuilder query = new StringBuilder();
            // Column order here is id, payment_type, data_point_id, flags; each value group below
            // must follow it.
            query.append("INSERT INTO ").append(TABLE_NAME).append(" (");
            query.append("id").append(",");
            query.append(COLUMN_PAYMENT_TYPE).append(",");
            query.append("data_point_id").append(",");
            query.append("flags");
            query.append(") VALUES ");
        query.append("(");
            query.append(100000).append(",");
            query.append(Service.PaymentType.Check.getValue()).append(",");
            query.append(100000).append(",");
            query.append(1);
        query.append("),");
        query.append("(");
            query.append(100001).append(",");
            query.append(Service.PaymentType.Check.getValue()).append(",");
            query.append(100001).append(",");
            query.append(1);
        query.append("),");
        query.append("(");
            query.append(100002).append(",");
            query.append(Service.PaymentType.Check.getValue()).append(",");
            query.append(100002).append(",");
            query.append(0);
        query.append("),");
        query.append("(");
            query.append(100003).append(",");
            query.append(Service.PaymentType.Check.getValue()).append(",");
            query.append(100003).append(",");
            query.append(0);
        query.append("),");
        query.append("(");
            query.append(100004).append(",");
            query.append(Service.PaymentType.Check.getValue()).append(",");
            query.append(100004).append(",");
            query.append(0);
        query.append("),");
        query.append("(");
            query.append(100005).append(",");
            query.append(Service.PaymentType.Check.getValue()).append(",");
            query.append(100005).append(",");
            query.append(0);
        query.append("),");
        query.append("(");
            query.append(100006).append(",");
            query.append(Service.PaymentType.Check.getValue()).append(",");
            query.append(100006).append(",");
            query.append(0);
        // The last group ends with ");" instead of a comma so the statement closes.
        query.append(");");
        // Executes directly on the database passed in rather than through the persister's own
        // helpers.
        database.execSQL(query.toString());
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
