package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.android.persist.sqlite.SQLiteUtils;
import com.tordavan.wsdm.client.model.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class ServicePaymentTypeMappingTableManager.
 */
public class ServicePaymentTypeMappingTableManager extends SQLiteTableManager {

	//table identifiers
	/** The Constant COLUMN_SERVICE_ID. */
	public static final String COLUMN_SERVICE_ID = "service_id";
	
	/** The Constant COLUMN_PAYMENT_TYPE. */
	public static final String COLUMN_PAYMENT_TYPE = "payment_type";

	
	/**
	 * Instantiates a new service payment type mapping table manager.
	 *
	 * @param database the database
	 */
	public ServicePaymentTypeMappingTableManager(SQLiteOpenHelper database){
		super(database);
	}
	
	/**
	 * Gets the payment types of the service.
	 *
	 * @param service the service
	 * @return the payment types
	 */
	public List<Service.PaymentType> getPaymentTypes(Service service){
		List<Service.PaymentType> paymentTypes = new ArrayList<Service.PaymentType>();
		// Without a service or a saved id, an empty list is returned and no query runs.
		if (service != null && service.getId() != null){

			ContentValues cv;
			// The first argument asks for a distinct query, so a payment type stored twice for a
			// service is returned once.
			SQLiteCursor cursor = (SQLiteCursor)getDb().query(true, getTableName(), new String[]{COLUMN_PAYMENT_TYPE}, COLUMN_SERVICE_ID + "=" + service.getId(), null, null, null, null, null);
			cursor.moveToFirst();
			// After the row at position i-1 is read, the cursor moves to position i. For example,
			// with 3 rows it reads positions 0, 1 and 2, then moves to 3 and the loop ends.
			for (int i = 1; i <= cursor.getCount(); i++){
				cv = SQLiteUtils.getRow(cursor);
				// If valueOf gives null for a stored number, that row is skipped instead of adding
				// a null entry.
				Service.PaymentType paymentType = Service.PaymentType.valueOf(cv.getAsInteger(COLUMN_PAYMENT_TYPE));
				if (paymentType != null){
					paymentTypes.add(paymentType);
				}
				cursor.moveToPosition(i);
			}
			cursor.close();
		}
		return paymentTypes;
	}

	/**
	 * Save the payment types of the service.
	 *
	 * @param service the service
	 * @param paymentTypes the payment types
	 * @return true, if successful
	 */
	public boolean saveServicePaymentTypes(Service service, List<Service.PaymentType> paymentTypes){
		boolean result = false;
		if (service != null && service.getId() != null){
			// When the service has no id, false is returned and the table is not touched.
			result = saveServicePaymentTypes(service.getId(), paymentTypes);
		}
		return result;
	}

	/**
	 * Save the payment types of the service, replacing the stored ones.
	 *
	 * @param serviceId the service id
	 * @param paymentTypes the payment types
	 * @return true, if successful
	 */
	public boolean saveServicePaymentTypes(long serviceId, List<Service.PaymentType> paymentTypes){

		boolean result = true;
		// The delete and the insert share one transaction, which is closed below with the outcome
		// flag.
		startTransaction();
		try {
			execute("DELETE FROM " + getTableName() + " WHERE " + COLUMN_SERVICE_ID + "=" + serviceId);

			StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO ").append(getTableName())
			  .append(" (").append(COLUMN_SERVICE_ID).append(",")
			  				.append(COLUMN_PAYMENT_TYPE).append(") VALUES ");
			
			if (paymentTypes != null){
				// Builds one multi-row INSERT. For example, service 7 with types of value 1 and 3
				// gives "VALUES (7,1),(7,3)".
				for (int i=0; i < paymentTypes.size(); i++) {
					Service.PaymentType paymentType = paymentTypes.get(i);
					sb.append("(").append(serviceId).append(",")
					.append(paymentType.getValue()).append(")");
					// A comma goes only between tuples, never after the last one.
					if (i < paymentTypes.size() - 1){
						sb.append(",");
					}
				}
			}
			// an INSERT without any rows is invalid SQL
			if (paymentTypes != null && !paymentTypes.isEmpty()){
				// A null or empty list still clears the stored types through the delete above,
				// leaving the service with none.
				execute(sb.toString());
			}
			
		}catch (SQLException e){
			// Only SQLException is caught; the false flag reaches both endTransaction and the
			// caller.
			result = false;
		}
		
		endTransaction(result);

		return result;
	}
	

	
	@Override
	public String getTableName() {
		return "service_payment_type";
	}

	@Override
	protected List<Column> getTableColumns() {
		List<Column> columns = new ArrayList<Column>();
		columns.add(new Column(COLUMN_SERVICE_ID, "INTEGER"));
		columns.add(new Column(COLUMN_PAYMENT_TYPE, "INTEGER"));
		return columns;
	}






}
