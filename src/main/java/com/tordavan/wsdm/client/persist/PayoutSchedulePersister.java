/*
 * Stores payout schedules in the payout_schedule table as a single TEXT name column, converting
 * between PayoutSchedule objects and ContentValues for SQLitePersister.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.PayoutSchedule;

import java.util.ArrayList;
import java.util.List;

public class PayoutSchedulePersister extends SQLitePersister<PayoutSchedule> {
    
    public static final String COLUMN_NAME = "name";
    
    public PayoutSchedulePersister(Database db) {
        super(db);
    }
    
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#toColumns(java.lang.Object)
     */
    @Override
    protected ContentValues toColumns(PayoutSchedule payoutSchedule) {
        // Only the name is written; no other schedule field is stored by this persister, and a
        // null schedule yields null.
        ContentValues result = null;
        if (payoutSchedule != null) {
            result = new ContentValues();
            result.put (COLUMN_NAME, payoutSchedule.getName());
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#toObject(android.content.ContentValues)
     */
    @Override
    protected PayoutSchedule toObject(ContentValues values) {
        PayoutSchedule result = null;
        if (values != null) {
            // The rebuilt schedule gets just its name from getAsString, which is null if the row
            // has no name value; other fields keep whatever the PayoutSchedule constructor sets.
            result = new PayoutSchedule();
            result.setName  (values.getAsString(COLUMN_NAME));
        }
        return result;
    }

    @Override
    public String getTableName() {
        return "payout_schedule";
    }
    
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#getColumns()
     */
    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();

        // This one-entry list is the whole column set for the table.
        result.add (new SQLiteTableManager.Column (COLUMN_NAME, "TEXT"));

        return result;
    }
}
