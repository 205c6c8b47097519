/*
 * Maps time periods to signatures through a two-column link table, with one row per pairing of a
 * time period id and a signature id. The generic one-to-many handling comes from the base mapping
 * persister. This class supplies only the table name, which column is the primary side and which
 * the secondary side, and how a row's ids become objects. Those objects are fetched through the
 * two persisters passed to the constructor, so both must be usable whenever rows are read back.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Signature;
import com.tordavan.wsdm.client.model.Timecard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TimecardTimePeriodMappingPersister extends OneToManyMappingPersister<Timecard.TimePeriod, Signature> {

    public static final String TABLE_NAME = "time_period_signature";
    public static final String COLUMN_TIME_PERIOD_ID = "time_period_id";
    public static final String COLUMN_SIGNATURE_ID = "signature_id";

    private TimecardTimePeriodPersister timePeriodPersister;
    private SignaturePersister signaturePersister;

    public TimecardTimePeriodMappingPersister(SQLiteOpenHelper databaseHelper, TimecardTimePeriodPersister timePeriodPersister,
                                              SignaturePersister signaturePersister) {
        super(databaseHelper);
        this.timePeriodPersister = timePeriodPersister;
        this.signaturePersister = signaturePersister;
    }

    @Override
    protected String getPrimaryColumn() {
        return COLUMN_TIME_PERIOD_ID;
    }

    @Override
    protected String getSecondaryColumn() {
        return COLUMN_SIGNATURE_ID;
    }

    @Override
    protected Timecard.TimePeriod toPrimaryObject(ContentValues contentValues) {
        // Resolves the stored id with a separate lookup in the time period persister, so each row
        // read back costs one more lookup.
        return timePeriodPersister.get(contentValues.getAsInteger(COLUMN_TIME_PERIOD_ID));
    }

    @Override
    protected Signature toSecondaryObject(ContentValues contentValues) {
        return signaturePersister.get(contentValues.getAsInteger(COLUMN_SIGNATURE_ID));
    }

    @Override
    protected Collection<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        // Both ids are plain INTEGER columns; the time period column is the primary side named by
        // getPrimaryColumn.
        result.add(new SQLiteTableManager.Column(COLUMN_TIME_PERIOD_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_SIGNATURE_ID, "INTEGER"));
        return result;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
