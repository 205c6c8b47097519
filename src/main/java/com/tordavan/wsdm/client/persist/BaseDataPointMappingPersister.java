package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.DataPointMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps DataPointMapping.Mapping objects to rows holding data_point_id, flags and the id of the
 * mapped model object. Subclasses name the table and the model object column, and create the
 * instances.
 */
public abstract class BaseDataPointMappingPersister<T extends DataPointMapping.Mapping> extends SQLitePersister<T>
        implements DataPointMappingPersister<T> {

    public static final String COLUMN_DATA_POINT_ID = "data_point_id";
    public static final String COLUMN_FLAGS = "flags";

    protected BaseDataPointMappingPersister(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }

    /**
     * The column holding the id of the mapped model object (service, job or payment type).
     */
    protected abstract String getDataPointMapIdColumn();

    /**
     * Creates the instance for a row. toObject sets its fields afterwards.
     */
    protected abstract T toDataPointMap(ContentValues columns);

    @Override
    protected ContentValues toColumns(T map) {
        ContentValues result = null;
        if (map != null) {
            result = new ContentValues();
            result.put(getDataPointMapIdColumn(), map.getModelObjectId());
            result.put(COLUMN_DATA_POINT_ID, map.getDataPointId());
            result.put(COLUMN_FLAGS, map.getFlags());
        }
        return result;
    }

    @Override
    protected T toObject(ContentValues columns) {
        T result = null;
        if (columns != null) {
            result = toDataPointMap(columns);
            result.setModelObjectId(columns.getAsInteger(getDataPointMapIdColumn()));
            result.setDataPointId(columns.getAsInteger(COLUMN_DATA_POINT_ID));
            result.setFlags(columns.getAsInteger(COLUMN_FLAGS));
        }
        return result;
    }

    @Override
    protected List<Column> getColumns() {
        List<Column> result = new ArrayList<Column>();
        result.add(new Column(getDataPointMapIdColumn(), "INTEGER"));
        result.add(new Column(COLUMN_DATA_POINT_ID, "INTEGER"));
        result.add(new Column(COLUMN_FLAGS, "INTEGER"));
        return result;
    }
}
