/*
 * Maps RentModel.Tier objects to and from rows of the rent_model_tier table. Each row holds a
 * parent rent model ID, a base rent and a tier type. The type is kept as the integer from
 * RentModel.Type's getValue and turned back into a Type with RentModel.Type.valueOf. toColumns and
 * toObject are the two sides of that mapping, and getColumns declares the three INTEGER columns.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.RentModel;
import com.tordavan.wsdm.client.model.RentModel.Tier;

import java.util.ArrayList;
import java.util.List;

/**
 * Persister for each of the {@code RentModel} tier items.
 * 
 * @see RentModelTierArgPersister
 * @see RentModel
 */
public class RentModelTierPersister extends SQLitePersister<Tier> {

    /** Parent rent model ID. */
    public final static String COLUMN_RENT_MODEL_ID = "rent_model_id";
    /** Base rent of this tier. */
    public final static String COLUMN_BASE_RENT = "base_rent";
    /** Type of this tier. */
    public final static String COLUMN_TYPE = "type";

    /**
     * Ctor. 
     */
    public RentModelTierPersister(Database db) {
        super(db);
    }

    /**
     * A null type is not written at all, so a tier without a type yields a ContentValues with only
     * rent_model_id and base_rent; a set type adds its getValue integer.
     */
    @Override
    protected ContentValues toColumns(Tier object) {
        ContentValues columns = null;
        if (object != null) {
            columns = new ContentValues();
            columns.put(COLUMN_RENT_MODEL_ID, object.getRentModelId());
            columns.put(COLUMN_BASE_RENT, object.getBaseRent());
            if (object.getType() != null) {
                columns.put(COLUMN_TYPE, object.getType().getValue());
            }
        }
        return columns;
    }

    /**
     * The type is decoded only when columns.get(COLUMN_TYPE) is non-null, so a row saved without a
     * type leaves the tier's type unset. Otherwise the stored integer goes through
     * RentModel.Type.valueOf to rebuild the enum. That conversion must stay the inverse of
     * getValue in toColumns.
     */
    @Override
    protected Tier toObject(ContentValues columns) {
        Tier obj = null;
        if (columns != null) {
            obj = new Tier();
            obj.setRentModelId(columns.getAsInteger(COLUMN_RENT_MODEL_ID));
            obj.setBaseRent(columns.getAsInteger(COLUMN_BASE_RENT));
            if (columns.get(COLUMN_TYPE) != null) {
                obj.setType(RentModel.Type.valueOf(columns.getAsInteger(COLUMN_TYPE).intValue()));
            }
        }
        return obj;
    }

    @Override
    public String getTableName() {
        return "rent_model_tier";
    }

    /**
     * type is an INTEGER column because it stores the enum's getValue number, not its name.
     */
    @Override
    protected List<Column> getColumns() {
        List<Column> cols = new ArrayList<Column>();
        cols.add(new Column(COLUMN_RENT_MODEL_ID, "INTEGER"));
        cols.add(new Column(COLUMN_BASE_RENT, "INTEGER"));
        cols.add(new Column(COLUMN_TYPE, "INTEGER"));
        return cols;
    }
}
