/*
 * Maps DataPoint objects to rows of the data_point table and back, through the SQLitePersister
 * hooks toColumns, toObject, getColumns and getTableName. The code, data type and display type
 * enums are stored as their integer getValue() codes and restored through each enum's valueOf.
 * Each data point's options belong to the DataPointOptionPersister passed in at construction.
 * saveDependents saves them after the point, and setDependents reloads them by the point's id.
 * Table setup also seeds seven fixed reference rows.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.DataPoint;

import java.util.ArrayList;
import java.util.List;

public class DataPointPersister extends SQLitePersister<DataPoint> {
	/**
	 * Returned by getTableName and also used as the target of the seed INSERT, so the created
	 * table and the seeded table always have the same name.
	 */
	public final static String TABLE_NAME = "data_point";
	
	//-- columns
	public final static String COLUMN_NAME = "name";	
	public final static String COLUMN_DATA_TYPE = "data_type";
	public final static String COLUMN_CODE = "code";
	public final static String COLUMN_VALUE_TABLE_ID = "value_table_id";
	public final static String COLUMN_DISPLAY_TYPE = "display_type";
	
	/**
	 * Handles the Option children for both saveDependents and setDependents, so it must be
	 * non-null before either one runs.
	 */
	private DataPointOptionPersister dataPointOptionPersister;
	
	public DataPointPersister(DataPointOptionPersister dataPointOptionPersister, Database db) {
		super(db);
		this.dataPointOptionPersister = dataPointOptionPersister;
	}
	
	/**
	 * The base setup runs first, so the table exists before the INSERT is built. Then seven
	 * reference rows with ids 100000 to 100006 go in as one multi-row INSERT. An error from
	 * execSQL propagates as SQLException.
	 */
	@Override
	public void initializeTable(boolean dropExisting, SQLiteDatabase db)
			throws SQLException 
	{
		super.initializeTable(dropExisting, db);
		//only reference data you << expect >> to be in this table.
		StringBuilder query = new StringBuilder();
		query.append("INSERT INTO ").append(TABLE_NAME).append(" (");
		// Naming the id column fixes each seed row's key to the literal given, instead of letting
		// SQLite assign one.
		query.append("id").append(",");
		query.append(COLUMN_CODE).append(",");
		query.append(COLUMN_NAME).append(",");
		query.append(COLUMN_DATA_TYPE).append(",");
		query.append(COLUMN_DISPLAY_TYPE).append(",");
		query.append(COLUMN_VALUE_TABLE_ID);
		query.append(") VALUES ");
		
		// Each tuple lists id, code, quoted name, data type, display type and value_table_id, in
		// the column order above. value_table_id repeats the row's own id, so the first row is
		// (100000, CheckNumber code, 'Check Number', Integer type, SingleLineText, 100000).
		query.append("(").append(100000).append(",");
		query.append(DataPoint.Code.CheckNumber.getValue()).append(",");
		// Names are literal SQL text inside single quotes, so a name added here that contains a
		// quote must have that quote doubled.
		query.append("'").append("Check Number").append("'").append(",");
		query.append(DataPoint.DataType.Integer.getValue()).append(",");
		query.append(DataPoint.DisplayType.SingleLineText.getValue()).append(",");
		query.append(100000);
		// Every tuple but the last ends with "),"; the last one closes with ");". Adding a row
		// means moving that terminator to the new last tuple.
		query.append("),");
		
		query.append("(").append(100001).append(",");
		query.append(DataPoint.Code.IssuerNumber.getValue()).append(",");
		query.append("'").append("Issuer Number").append("'").append(",");
		query.append(DataPoint.DataType.Integer.getValue()).append(",");
		query.append(DataPoint.DisplayType.SingleLineText.getValue()).append(",");
		query.append(100001);
		query.append("),");
		
		query.append("(").append(100002).append(",");
		query.append(DataPoint.Code.ExpressCode.getValue()).append(",");
		query.append("'").append("Express Code").append("'").append(",");
		query.append(DataPoint.DataType.Integer.getValue()).append(",");
		query.append(DataPoint.DisplayType.SingleLineText.getValue()).append(",");
		query.append(100002);
		query.append("),");
		
		query.append("(").append(100003).append(",");
		query.append(DataPoint.Code.CustomerContactPhone.getValue()).append(",");
		query.append("'").append("Customer Contact Phone").append("'").append(",");
		query.append(DataPoint.DataType.Integer.getValue()).append(",");
		query.append(DataPoint.DisplayType.SingleLineText.getValue()).append(",");
		query.append(100003);
		query.append("),");
		
		query.append("(").append(100004).append(",");
		query.append(DataPoint.Code.CustomerContactName.getValue()).append(",");
		query.append("'").append("Customer Contact Name").append("'").append(",");
		query.append(DataPoint.DataType.String.getValue()).append(",");
		query.append(DataPoint.DisplayType.SingleLineText.getValue()).append(",");
		query.append(100004);
		query.append("),");
		
		query.append("(").append(100005).append(",");
		query.append(DataPoint.Code.StateAbbrev.getValue()).append(",");
		query.append("'").append("State Abbreviation").append("'").append(",");
		query.append(DataPoint.DataType.String.getValue()).append(",");
		query.append(DataPoint.DisplayType.SingleLineText.getValue()).append(",");
		query.append(100005);
		query.append("),");
		
		query.append("(").append(100006).append(",");
		query.append(DataPoint.Code.LicenseNumber.getValue()).append(",");
		query.append("'").append("License Number").append("'").append(",");
		query.append(DataPoint.DataType.Integer.getValue()).append(",");
		query.append(DataPoint.DisplayType.SingleLineText.getValue()).append(",");
		query.append(100006);
		query.append(");");
		
		// All seven rows are inserted by this one statement.
		db.execSQL(query.toString());
	}

	/**
	 * Returns null for a null data point. Name and value table id are put unconditionally. Each
	 * enum field is put only when it is set, so an unset enum leaves its column out of the
	 * ContentValues instead of writing null. The id is not written here.
	 */
	@Override
	protected ContentValues toColumns(DataPoint dataPoint) {
		ContentValues columns = null;

		if (null != dataPoint) {
			columns = new ContentValues();
			columns.put(COLUMN_NAME, dataPoint.getName());
			columns.put(COLUMN_VALUE_TABLE_ID, dataPoint.getValueTableId());

			if (null != dataPoint.getDisplayType()) {
				columns.put(COLUMN_DISPLAY_TYPE, dataPoint.getDisplayType().getValue());
			}

			if (null != dataPoint.getDataType()) {
				columns.put(COLUMN_DATA_TYPE, dataPoint.getDataType().getValue());
			}
			
			if (null != dataPoint.getCode()) {
				columns.put(COLUMN_CODE, dataPoint.getCode().getValue());
			}
		}
		return columns;
	}

	/**
	 * Inverse of toColumns for the same five columns. A null input gives null. A missing or null
	 * enum column leaves that field unset, and a present one is turned back into a constant
	 * through the matching enum's valueOf on its integer.
	 */
	@Override
	protected DataPoint toObject(ContentValues columns) {
		DataPoint dataPoint = null;

		if (null != columns) {
			dataPoint = new DataPoint();
			dataPoint.setName(columns.getAsString(COLUMN_NAME));
			dataPoint.setValueTableId(columns.getAsInteger(COLUMN_VALUE_TABLE_ID));

			if (null != columns.get(COLUMN_DISPLAY_TYPE)) {
				dataPoint.setDisplayType(DataPoint.DisplayType.valueOf(columns.getAsInteger(COLUMN_DISPLAY_TYPE)));
			}

			if (null != columns.get(COLUMN_DATA_TYPE)) {
				dataPoint.setDataType(DataPoint.DataType.valueOf(columns.getAsInteger(COLUMN_DATA_TYPE)));
			}
			
			if (null != columns.get(COLUMN_CODE)) {
				dataPoint.setCode(DataPoint.Code.valueOf(columns.getAsInteger(COLUMN_CODE)));
			}
		}
		return dataPoint;
	}

	/**
	 * Saves each option through the option persister in list order. It returns false at the first
	 * failed save, so later options are not attempted. Options saved before the failure are not
	 * undone here. A null option list counts as success. Options are saved as given, and this
	 * method does not set their data point id.
	 */
	@Override
	protected boolean saveDependents(DataPoint dataPoint) {
		boolean success = true;

		if (null != dataPoint.getOptions()) {
			for(DataPoint.Option option : dataPoint.getOptions()) {
				success = dataPointOptionPersister.save(option);

				if (!success) {
					success = false;
					break;
				}
			}
		}
		return success;
	}

	/**
	 * Reloads options with a where clause on data_point_id, built by concatenating the point's id.
	 * The point must therefore already carry its id, and the returned list replaces any options it
	 * held.
	 */
	@Override
	protected void setDependents(DataPoint dataPoint) {
		List<DataPoint.Option> options = dataPointOptionPersister.get("data_point_id=" + dataPoint.getId()); 
		dataPoint.setOptions(options);
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * These are the column definitions handed to the base class. They describe the five data
	 * columns; the id column that the seed INSERT fills is not in this list.
	 */
	@Override
	protected List<SQLiteTableManager.Column> getColumns() {
		List<SQLiteTableManager.Column> columns = new ArrayList<SQLiteTableManager.Column>();

		columns.add(new SQLiteTableManager.Column(COLUMN_NAME
				, "TEXT"));

		columns.add(new SQLiteTableManager.Column(COLUMN_VALUE_TABLE_ID
				, "INTEGER"));

		columns.add(new SQLiteTableManager.Column(COLUMN_DISPLAY_TYPE
				, "INTEGER"));

		columns.add(new SQLiteTableManager.Column(COLUMN_DATA_TYPE
				, "TEXT"));

		columns.add(new SQLiteTableManager.Column(COLUMN_CODE
				, "INTEGER"));

		return columns;
	}
}
