/*
 * Defines the shift_supervisor link table for OneToManyMappingPersister, linking a Shift (stored
 * as available_shift_id) to Employees (stored as employee_id). Reading a link row rebuilds both
 * ends by looking up their ids in the ShiftPersister and EmployeePersister handed to the
 * constructor. This persister holds no object data of its own.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Shift;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ShiftSupervisorMappingPersister extends OneToManyMappingPersister<Shift, Employee> {
	public static final String TABLE_NAME = "shift_supervisor";
	public static final String COLUMN_AVAILABLE_SHIFT_ID = "available_shift_id";
    public static final String COLUMN_EMPLOYEE_ID = "employee_id";
	
	private ShiftPersister shiftPersister;
	private EmployeePersister employeePersister;
	
	public ShiftSupervisorMappingPersister(SQLiteOpenHelper databaseHelper, ShiftPersister shiftPersister,
			EmployeePersister employeePersister) {
		super(databaseHelper);
		this.shiftPersister = shiftPersister;
		this.employeePersister = employeePersister;
	}

	@Override
	protected String getPrimaryColumn() {
		return COLUMN_AVAILABLE_SHIFT_ID;
	}

	@Override
	protected String getSecondaryColumn() {
		return COLUMN_EMPLOYEE_ID;
	}

	@Override
	protected Shift toPrimaryObject(ContentValues cv) {
		// Unboxing with intValue means a row with a null available_shift_id cannot be read. The
		// shift comes from shiftPersister.get with that id.
		return shiftPersister.get(cv.getAsInteger(COLUMN_AVAILABLE_SHIFT_ID).intValue());
	}

	@Override
	protected Employee toSecondaryObject(ContentValues cv) {
		// Same lookup for the employee end, keyed on employee_id.
		return employeePersister.get(cv.getAsInteger(COLUMN_EMPLOYEE_ID).intValue());
	}

	@Override
	protected Collection<SQLiteTableManager.Column> getColumns() {
		List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_AVAILABLE_SHIFT_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_EMPLOYEE_ID, "INTEGER"));
        return result;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
