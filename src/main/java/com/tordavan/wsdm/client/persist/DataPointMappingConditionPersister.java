package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.DataPointMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps DataPointMapping.Condition objects to rows holding the id of their data point mapping,
 * data_point_id, data_point_option_id and required. Subclasses name the table and the mapping id
 * column, create the instances and select the conditions.
 */
public abstract class DataPointMappingConditionPersister<T extends DataPointMapping.Condition> extends SQLitePersister<T>
        implements MapConditionPersister<T> {

    public static final String COLUMN_DATA_POINT_ID = "data_point_id";
    public static final String COLUMN_DATA_POINT_OPTION_ID = "data_point_option_id";
    public static final String COLUMN_REQUIRED = "required";

    protected DataPointMappingConditionPersister(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }

    /**
     * The column holding the id of the data point mapping the condition belongs to.
     */
    protected abstract String getDataPointMapIdColumn();

    /**
     * Creates the instance for a row. toObject sets its fields afterwards.
     */
    protected abstract T toDataPointMappingCondition(ContentValues columns);

    @Override
    protected ContentValues toColumns(T condition) {
        // The boolean goes into an INTEGER column as 1 or 0. toObject reads it with getAsBoolean.
        ContentValues result = null;
        if (condition != null) {
            result = new ContentValues();
            result.put(getDataPointMapIdColumn(), condition.getDataPointMapId());
            result.put(COLUMN_DATA_POINT_ID, condition.getDataPointId());
            result.put(COLUMN_DATA_POINT_OPTION_ID, condition.getDataPointOptionId());
            result.put(COLUMN_REQUIRED, condition.isRequired());
        }
        return result;
    }

    @Override
    protected T toObject(ContentValues columns) {
        T result = null;
        if (columns != null) {
            result = toDataPointMappingCondition(columns);
            result.setDataPointMapId(columns.getAsInteger(getDataPointMapIdColumn()));
            result.setDataPointId(columns.getAsInteger(COLUMN_DATA_POINT_ID));
            result.setDataPointOptionId(columns.getAsInteger(COLUMN_DATA_POINT_OPTION_ID));
            result.setRequired(columns.getAsBoolean(COLUMN_REQUIRED));
        }
        return result;
    }

    @Override
    protected List<Column> getColumns() {
        List<Column> result = new ArrayList<Column>();
        result.add(new Column(getDataPointMapIdColumn(), "INTEGER"));
        result.add(new Column(COLUMN_DATA_POINT_ID, "INTEGER"));
        result.add(new Column(COLUMN_DATA_POINT_OPTION_ID, "INTEGER"));
        result.add(new Column(COLUMN_REQUIRED, "INTEGER"));
        return result;
    }
}
