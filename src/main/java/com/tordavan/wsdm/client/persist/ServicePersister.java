/*
 * Stores Service objects in the service table, one column per field, by filling in the
 * SQLitePersister hooks. toColumns flattens a service into ContentValues, toObject rebuilds it,
 * and getColumns declares the matching schema. Code and type are stored as their integer
 * getValue() and read back with valueOf. When a data point persister has been set, setDependents
 * loads the data points named by the three display ids into the service's display list.
 * getServices filters by type in SQL, while getAllServicesByTypeFromList filters a list already in
 * memory.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.text.TextUtils;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class ServicePersister.
 */
public class ServicePersister extends SQLitePersister<Service> {

	/** The Constant COLUMN_NAME. */
	public static final String COLUMN_NAME = "name";
	
	/** The Constant COLUMN_VERSION. */
	public static final String COLUMN_VERSION = "version";
	
	/** The Constant COLUMN_DESCRIPTION. */
	public static final String COLUMN_DESCRIPTION = "description";
	
	/** The Constant COLUMN_DISPLAY_LABEL. */
	public static final String COLUMN_DISPLAY_LABEL = "display_label";
	
	/** The Constant COLUMN_DISPLAY_1. */
	public static final String COLUMN_DISPLAY_1 = "display_1";
	
	/** The Constant COLUMN_DISPLAY_2. */
	public static final String COLUMN_DISPLAY_2 = "display_2";
	
	/** The Constant COLUMN_DISPLAY_3. */
	public static final String COLUMN_DISPLAY_3 = "display_3";

	/** The Constant COLUMN_SORT_DATA_POINT_ID. */
	public static final String COLUMN_SORT_DATA_POINT_ID = "sort_data_point_id";
	
	/** The Constant COLUMN_FLAGS. */
	public static final String COLUMN_FLAGS = "flags";
	
	/** The Constant COLUMN_CODE. */
	public static final String COLUMN_CODE = "code";
	
	/** The Constant COLUMN_TYPE. */
	public static final String COLUMN_TYPE = "type";
	
	//database persistence helpers
	/** The data point persister. */
	private DataPointPersister dataPointPersister;


	/**
	 * Instantiates a new service persister.
	 *
	 * @param database the database
	 */
	public ServicePersister(Database database) {
		super(database);
	}

	/**
	 * Gets the services of the given type.
	 *
	 * @param type the type
	 * @return the list
	 */
	public List<Service> getServices(Service.Type type){
		// A null type returns a new empty list without running a query. Otherwise the type's
		// integer value goes straight into the where clause; for example, a type whose value is 2
		// yields "type=2".
		if (type != null){
			return get(COLUMN_TYPE + "=" + type.getValue());
		}
		return new ArrayList<Service>();
	}

	/**
	 * Sets the data point persister.
	 *
	 * @param dataPointPersister the new data point persister
	 */
	public void setDataPointPersister(DataPointPersister dataPointPersister) {
		// This dependency is optional. Until it is set, setDependents leaves the service's display
		// list untouched.
		this.dataPointPersister = dataPointPersister;
	}

	@Override
	protected void setDependents(Service s) {
		if (dataPointPersister != null){
			// Only positive display ids are collected. For example, display ids 4, 0 and 9 give
			// the clause "id IN (4,9)", so all display data points come back from a single get
			// call.
			List<Integer> dataPointIds = new ArrayList<Integer>();
			if (s.getDisplay1() > 0)
				dataPointIds.add(s.getDisplay1());
			if (s.getDisplay2() > 0)
				dataPointIds.add(s.getDisplay2());
			if (s.getDisplay3() > 0)
				dataPointIds.add(s.getDisplay3());
			s.setDataPointDisplayList(dataPointPersister.get("id IN (" + TextUtils.join(",", dataPointIds) + ")"));
		}
	}

	@Override
	protected ContentValues toColumns(Service s) {
		// A null service yields null. Code, type and flags are put only when non-null, so they are
		// left out of the values rather than written as NULL. The display ids and the sort id are
		// always put.
		ContentValues cv = null;
		if (s != null){
			cv = new ContentValues();
			cv.put(COLUMN_NAME, s.getName());
			cv.put(COLUMN_VERSION,s.getVersion());
			cv.put(COLUMN_DESCRIPTION,s.getDescription());
			cv.put(COLUMN_DISPLAY_LABEL,s.getDisplayLabel());
			cv.put(COLUMN_DISPLAY_1, s.getDisplay1());
			cv.put(COLUMN_DISPLAY_2, s.getDisplay2());
			cv.put(COLUMN_DISPLAY_3, s.getDisplay3());
			cv.put(COLUMN_SORT_DATA_POINT_ID, s.getSortDataPointId());
			if (s.getCode() != null)
				cv.put(COLUMN_CODE,s.getCode().getValue());
			if (s.getType() != null)
				cv.put(COLUMN_TYPE,s.getType().getValue());
			if (s.getFlags() != null)
				cv.put(COLUMN_FLAGS, s.getFlags());
		}
		return cv;
	}

	@Override
	protected Service toObject(ContentValues cv) {
		Service s = null;
		if (cv != null){
			s = new Service();
			s.setName(cv.getAsString(COLUMN_NAME));
			s.setVersion(cv.getAsInteger(COLUMN_VERSION));
			s.setDescription(cv.getAsString(COLUMN_DESCRIPTION));
			s.setDisplayLabel(cv.getAsString(COLUMN_DISPLAY_LABEL));
			// A display column that is absent or NULL is skipped, so the Service keeps whatever
			// display value it was created with.
			if (cv.get(COLUMN_DISPLAY_1) != null)
				s.setDisplay1(cv.getAsInteger(COLUMN_DISPLAY_1));
			if (cv.get(COLUMN_DISPLAY_2) != null)
				s.setDisplay2(cv.getAsInteger(COLUMN_DISPLAY_2));
			if (cv.get(COLUMN_DISPLAY_3) != null)
				s.setDisplay3(cv.getAsInteger(COLUMN_DISPLAY_3));
			// Version and the sort data point id are set unconditionally, with whatever
			// getAsInteger returns, including null when the column is absent.
			s.setSortDataPointId(cv.getAsInteger(COLUMN_SORT_DATA_POINT_ID));
			// The stored integers are mapped back through the valueOf(int) methods of Service.Code
			// and Service.Type, mirroring the getValue() calls in toColumns.
			if (cv.get(COLUMN_CODE) != null)
				s.setCode(Service.Code.valueOf(cv.getAsInteger(COLUMN_CODE)));
			if (cv.get(COLUMN_TYPE) != null)
				s.setType(Service.Type.valueOf(cv.getAsInteger(COLUMN_TYPE)));
			if (cv.get(COLUMN_FLAGS) != null)
				s.setFlags(cv.getAsInteger(COLUMN_FLAGS));
		}
		return s;
	}


	@Override
	protected List<SQLiteTableManager.Column> getColumns() {
		// Lists the same eleven columns that toColumns writes and toObject reads. Adding a service
		// field means changing all three methods.
		List<SQLiteTableManager.Column> columns = new ArrayList<SQLiteTableManager.Column>();
		columns.add(new SQLiteTableManager.Column(COLUMN_NAME, "TEXT"));
		columns.add(new SQLiteTableManager.Column(COLUMN_VERSION, "INTEGER"));
		columns.add(new SQLiteTableManager.Column(COLUMN_DESCRIPTION, "TEXT"));
		columns.add(new SQLiteTableManager.Column(COLUMN_DISPLAY_LABEL, "TEXT"));
		columns.add(new SQLiteTableManager.Column(COLUMN_DISPLAY_1, "INTEGER"));
		columns.add(new SQLiteTableManager.Column(COLUMN_DISPLAY_2, "INTEGER"));
		columns.add(new SQLiteTableManager.Column(COLUMN_DISPLAY_3, "INTEGER"));
		columns.add(new SQLiteTableManager.Column(COLUMN_SORT_DATA_POINT_ID, "INTEGER"));
		columns.add(new SQLiteTableManager.Column(COLUMN_FLAGS, "INTEGER"));
		columns.add(new SQLiteTableManager.Column(COLUMN_CODE, "INTEGER"));
		columns.add(new SQLiteTableManager.Column(COLUMN_TYPE, "INTEGER"));
		return columns;
	}
	
	@Override
	public String getTableName() {
		return "service";
	}

	
	/**
	 * Filters in memory with no database access. Types are compared with ==, so a null whichType
	 * selects services whose type is null. A null fullList gives an empty list.
	 */
	public List<Service> getAllServicesByTypeFromList(Service.Type whichType, List<Service> fullList){
		List<Service> listByType = new ArrayList<Service>();
		
		if (fullList != null)
		{
			for(Service sv : fullList){
				if (sv.getType() == whichType)
					listByType.add(sv);
			}
		}
	
	return listByType;	
	}
}
