/*
 * Records which rent models belong to each pricing model in the pricing_model_rent_model table,
 * with one INTEGER column for each side. It plugs into OneToManyMappingPersister by naming the
 * primary and secondary columns and turning each row back into full objects, delegating those
 * lookups by id to the PricingModelPersister and RentModelPersister given to the constructor.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.PricingModel;
import com.tordavan.wsdm.client.model.RentModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PricingModelRentModelMappingPersister
        extends OneToManyMappingPersister<PricingModel, RentModel> {

    public static final String TABLE_NAME = "pricing_model_rent_model";
    public static final String COLUMN_PRICING_MODEL_ID = "pricing_model_id";
    public static final String COLUMN_RENT_MODEL_ID = "rent_model_id";
    
    private PricingModelPersister pricingModelPersister;
    private RentModelPersister rentModelPersister;
    
    public PricingModelRentModelMappingPersister (SQLiteOpenHelper db, 
        PricingModelPersister pmp, RentModelPersister rmp) {
        
        // Both persisters must be non-null, since the row conversions call them without checks.
        super ((SQLiteOpenHelper)db);
        this.pricingModelPersister = pmp;
        this.rentModelPersister = rmp;
    }
    
    @Override
    protected String getPrimaryColumn() {
        return COLUMN_PRICING_MODEL_ID;
    }

    @Override
    protected String getSecondaryColumn() {
        return COLUMN_RENT_MODEL_ID;
    }

    @Override
    protected PricingModel toPrimaryObject(ContentValues contentValues) {
        // A row with pricing_model_id 7 resolves to pricingModelPersister.get(7); the column must
        // be present, because intValue() is called on the Integer that is read.
        return pricingModelPersister.get (contentValues.getAsInteger (COLUMN_PRICING_MODEL_ID).intValue());
    }

    @Override
    protected RentModel toSecondaryObject(ContentValues contentValues) {
        // Rent models resolve the same way, through rentModelPersister.
        return rentModelPersister.get (contentValues.getAsInteger (COLUMN_RENT_MODEL_ID).intValue());
    }

    @Override
    protected Collection<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add (new SQLiteTableManager.Column (COLUMN_PRICING_MODEL_ID, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_RENT_MODEL_ID, "INTEGER"));
        return result;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
