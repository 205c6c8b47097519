/*
 * Maps payout schedule lines to and from rows of payout_schedule_line for SQLitePersister, mixing
 * integer and text columns. A line holds its schedule id, description, type, payout description
 * and work code. The type is persisted as its integer value and rebuilt with
 * PayoutSchedule.LineType.valueOf(int), the only conversion step that is not a direct copy.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.PayoutSchedule;

import java.util.ArrayList;
import java.util.List;

public class PayoutScheduleLinePersister extends SQLitePersister<PayoutSchedule.Line> {

    public static final String COLUMN_PAYOUT_SCHEDULE_ID = "payout_schedule_id";
    public static final String COLUMN_DESCRIPTION        = "description";
    public static final String COLUMN_TYPE               = "type";
    public static final String COLUMN_PAYOUT_DESCRIPTION = "payout_description";
    public static final String COLUMN_WORK_CODE          = "work_code";
    
    public PayoutScheduleLinePersister(Database db) {
        super(db);
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#toColumns(java.lang.Object)
     */
    @Override
    protected ContentValues toColumns(PayoutSchedule.Line payoutScheduleLine) {
        ContentValues result = null;
        if (payoutScheduleLine != null) {
            result = new ContentValues();
            result.put (COLUMN_PAYOUT_SCHEDULE_ID, payoutScheduleLine.getPayoutScheduleId());
            result.put (COLUMN_DESCRIPTION, payoutScheduleLine.getDescription());
            // A null type is left out of the values entirely instead of being stored as null; for
            // a type whose getValue() is 2, the type column receives the integer 2.
            if (payoutScheduleLine.getType() != null) {
                result.put (COLUMN_TYPE, payoutScheduleLine.getType().getValue());
            }
            
            result.put (COLUMN_PAYOUT_DESCRIPTION, payoutScheduleLine.getPayoutDescription());
            result.put (COLUMN_WORK_CODE, payoutScheduleLine.getWorkCode());
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#toObject(android.content.ContentValues)
     */
    @Override
    protected PayoutSchedule.Line toObject(ContentValues values) {
        PayoutSchedule.Line result = null;
        if (values != null) {
            result = new PayoutSchedule.Line();
            result.setPayoutScheduleId(values.getAsInteger (COLUMN_PAYOUT_SCHEDULE_ID));
            // Description, payout description and work code come back with getAsString, matching
            // their TEXT columns.
            result.setDescription (values.getAsString (COLUMN_DESCRIPTION));
            // ContentValues.get returns null both when the key is absent and when it maps to null,
            // so either case leaves the line's type unset; otherwise the stored integer, say 2,
            // goes through LineType.valueOf(2) to rebuild the type.
            if (values.get(COLUMN_TYPE) != null) {
                result.setType (PayoutSchedule.LineType.valueOf (values.getAsInteger (COLUMN_TYPE).intValue()));
            }
            
            result.setPayoutDescription (values.getAsString (COLUMN_PAYOUT_DESCRIPTION));
            result.setWorkCode (values.getAsString (COLUMN_WORK_CODE));
        }
        return result;
    }

    @Override
    public String getTableName() {
        return "payout_schedule_line";
    }
    
    
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLitePersister#getColumns()
     */
    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        // The types here must agree with the conversions: the schedule id and type are INTEGER,
        // and the three descriptive fields are TEXT.
        result.add (new SQLiteTableManager.Column (COLUMN_PAYOUT_SCHEDULE_ID, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_DESCRIPTION, "TEXT"));
        result.add (new SQLiteTableManager.Column (COLUMN_TYPE, "INTEGER"));
        result.add (new SQLiteTableManager.Column (COLUMN_PAYOUT_DESCRIPTION, "TEXT"));
        result.add (new SQLiteTableManager.Column (COLUMN_WORK_CODE, "TEXT"));
        return result;
    }

}
