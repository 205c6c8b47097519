/*
 * Stores Employee records in the "employee" table and looks them up by username, row id, available
 * shift or type. Each lookup builds a SQL selection string and passes it to the inherited get. The
 * single-result lookups accept a match only when exactly one row comes back. toColumns, toObject
 * and getColumns must list the same eleven columns with matching types.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Shift;

import java.util.ArrayList;
import java.util.List;

public class EmployeePersister extends SQLitePersister<Employee> {

    public static final String COLUMN_TYPE = "type";

    public static final String COLUMN_FIRST_NAME = "first_name";
    public static final String COLUMN_MIDDLE_NAME = "middle_name";
    public static final String COLUMN_LAST_NAME = "last_name";

    public static final String COLUMN_NAME_PREFIX = "name_prefix";
    public static final String COLUMN_NAME_SUFFIX = "name_suffix";

    public static final String COLUMN_EMPLOYEE_NUMBER = "employee_number";

    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_PASSWORD = "password";

    public static final String COLUMN_FLAGS = "flags";

    public static final String COLUMN_AVAILABLE_SHIFT_ID = "available_shift_id";


    public EmployeePersister(Database database) {
        super(database);
    }

    public Employee getEmployee(String userName) {
        Employee result = null;

        // Null or empty usernames skip the query and return null. sqlEscapeString wraps the value
        // in single quotes and doubles any inner single quote, so o'hara becomes 'o''hara' in the
        // selection.
        if (!TextUtils.isEmpty(userName)) {
            List<Employee> employees = get(COLUMN_USERNAME + "=" + DatabaseUtils.sqlEscapeString(userName));
            // Zero matches and duplicate usernames both return null; only a unique match is
            // returned.
            if (employees.size() == 1) {
                result = employees.get(0);
            }
        }

        return result;
    }

    public Employee getEmployeeFromId(int id){
        Employee result = null;
        // Selects on the literal "id" column, and the int argument is concatenated directly, so 42
        // gives "id = 42".
        String selectionColumn="id";
        List<Employee> employees = get(selectionColumn+" = " + id);
        if(employees.size() == 1){
            result = employees.get(0);
        }
        return result;
    }

    @Override
    protected ContentValues toColumns(Employee object) {
        ContentValues result = null;
        if (object != null)
        {
            result = new ContentValues();
            // Every field is put under its column key, including null values.
            result.put(COLUMN_TYPE, object.getType());
            result.put(COLUMN_FIRST_NAME, object.getFirstName());
            result.put(COLUMN_MIDDLE_NAME, object.getMiddleName());
            result.put(COLUMN_LAST_NAME, object.getLastName());
            result.put(COLUMN_NAME_PREFIX, object.getNamePrefix());
            result.put(COLUMN_NAME_SUFFIX, object.getNameSuffix());
            result.put(COLUMN_EMPLOYEE_NUMBER, object.getEmployeeNumber());
            result.put(COLUMN_USERNAME, object.getUsername());
            result.put(COLUMN_PASSWORD, object.getPassword());
            result.put(COLUMN_FLAGS, object.getFlags());
            result.put(COLUMN_AVAILABLE_SHIFT_ID, object.getAvailableShiftId());
        }

        return result;
    }

    @Override
    protected Employee toObject(ContentValues columns) {
        Employee result = null;
        if (columns != null) {
            result = new Employee();
            // Type and available shift id are read as Integer and flags as Long, matching the
            // INTEGER columns declared in getColumns.
            result.setType(columns.getAsInteger(COLUMN_TYPE));
            result.setFirstName(columns.getAsString(COLUMN_FIRST_NAME));
            result.setMiddleName(columns.getAsString(COLUMN_MIDDLE_NAME));
            result.setLastName(columns.getAsString(COLUMN_LAST_NAME));
            result.setNamePrefix(columns.getAsString(COLUMN_NAME_PREFIX));
            result.setNameSuffix(columns.getAsString(COLUMN_NAME_SUFFIX));
            result.setEmployeeNumber(columns.getAsString(COLUMN_EMPLOYEE_NUMBER));
            result.setUsername(columns.getAsString(COLUMN_USERNAME));
            result.setPassword(columns.getAsString(COLUMN_PASSWORD));
            result.setFlags(columns.getAsLong(COLUMN_FLAGS));
            result.setAvailableShiftId(columns.getAsInteger(COLUMN_AVAILABLE_SHIFT_ID));
        }

        return result;
    }

    @Override
    public String getTableName() {
        return "employee";
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        // Column names and SQL types mirror toColumns; a key added to the conversions must also be
        // declared here with its type.
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_TYPE, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_FIRST_NAME, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_MIDDLE_NAME, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_LAST_NAME, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_NAME_PREFIX, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_NAME_SUFFIX, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_EMPLOYEE_NUMBER, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_USERNAME, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_PASSWORD, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_FLAGS, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_AVAILABLE_SHIFT_ID, "INTEGER"));
        return result;
    }

    /**
     * shift must be non-null because its id is read; the result is every employee whose
     * available_shift_id equals that id.
     */
    public List<Employee> getEmployeeList(Shift shift){
        return get(COLUMN_AVAILABLE_SHIFT_ID + "=" +shift.getId());

    }
    /**
     * Selects rows whose type column is exactly 1.
     */
    public List<Employee> getRegularEmployeeList() { return get(COLUMN_TYPE + "= 1");}
}
