/*
 * Maps RentModel objects to and from rows of the rent_model table, which has two integer columns:
 * flags and max charge. toColumns and toObject convert in each direction using the same two keys.
 * getColumns declares them as the table schema. The Database from the constructor is passed on to
 * the inherited SQLitePersister.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.RentModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Persister for {@code RentModel} information.
 * 
 * @see RentModel
 */
public class RentModelPersister extends SQLitePersister<RentModel> {

    /** Flags. */
    public final static String COLUMN_FLAGS = "flags";
    /** Max charge. */
    public final static String COLUMN_MAX_CHARGE = "max_charge";
    
    /**
     * Ctor. 
     */
    public RentModelPersister(Database db) {
        super(db);
    }

    /**
     * Null input yields null. Otherwise both fields are put under their COLUMN_ keys, flags as one
     * integer value.
     */
    @Override
    protected ContentValues toColumns(RentModel object) {
        ContentValues columns = null;
        if (object != null) {
            columns = new ContentValues();
            columns.put(COLUMN_FLAGS, object.getFlags());
            columns.put(COLUMN_MAX_CHARGE, object.getMaxCharge());
        }
        return columns;
    }

    /**
     * Both fields come back through getAsInteger, so a key missing from the row reaches the setter
     * as null.
     */
    @Override
    protected RentModel toObject(ContentValues columns) {
        RentModel obj = null;
        if (columns != null) {
            obj = new RentModel();
            obj.setFlags(columns.getAsInteger(COLUMN_FLAGS));
            obj.setMaxCharge(columns.getAsInteger(COLUMN_MAX_CHARGE));
        }
        return obj;
    }

    @Override
    public String getTableName() {
        return "rent_model";
    }

    /**
     * Only flags and max_charge are declared; tier rows refer back to a rent model through their
     * own rent_model_id column.
     */
    @Override
    protected List<Column> getColumns() {
        List<Column> cols = new ArrayList<Column>();
        cols.add(new Column(COLUMN_FLAGS, "INTEGER"));
        cols.add(new Column(COLUMN_MAX_CHARGE, "INTEGER"));
        return cols;
    }
}
