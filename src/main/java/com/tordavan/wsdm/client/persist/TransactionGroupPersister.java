/*
 * Stores transaction groups, each tied to a shift session by id, together with a status, a
 * completion flag, group payout, pricing and rent flags, and a payout model id. toColumns and
 * toObject convert between a group and a row, putting the booleans in INTEGER columns and the
 * status as its integer value. Groups can be fetched from the table for a shift session. They can
 * also be filtered from a list already in memory with findAllGroupsInListFromThisShift, which does
 * not touch the database.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.model.Status;
import com.tordavan.wsdm.client.model.TransactionGroup;

import java.util.ArrayList;
import java.util.List;

public class TransactionGroupPersister extends SQLitePersister<TransactionGroup> {
    public static final String TABLE_NAME = "transaction_group";
    public static final String COLUMN_SHIFT_SESSION_ID = "shift_session_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_IS_COMPLETE = "is_complete";
    public static final String COLUMN_IS_GROUP_PAYOUT = "is_group_payout";
    public static final String COLUMN_IS_GROUP_PRICING = "is_group_pricing";
    public static final String COLUMN_IS_GROUP_RENT = "is_group_rent";
    public static final String COLUMN_PAYOUT_MODEL_ID = "payout_model_id";

    public TransactionGroupPersister(Database database) {
        super(database);
    }

    public List<TransactionGroup> getShiftSessionGroups(ShiftSession shiftSession) {
        StringBuilder where = new StringBuilder();
        // Without a session or its id, the where clause stays empty, so get receives an empty
        // string instead of a session filter; a session with id 4 gives shift_session_id=4.
        if (shiftSession != null && shiftSession.getId() != null) {
            where.append(COLUMN_SHIFT_SESSION_ID).append("=").append(shiftSession.getId());
        }

        return get(where.toString());
    }

    @Override
    protected ContentValues toColumns(TransactionGroup transactionGroup) {
        ContentValues result = null;
        if (transactionGroup != null) {
            result = new ContentValues();
            result.put(COLUMN_SHIFT_SESSION_ID, transactionGroup.getShiftSessionId());
            // The status is optional, and a null status leaves the column out of the row.
            if (transactionGroup.getStatus() != null) {
                result.put(COLUMN_STATUS, transactionGroup.getStatus().getValue());
            }
            // The four flags go in as booleans and are read back with getAsBoolean in toObject.
            result.put(COLUMN_IS_COMPLETE, transactionGroup.isComplete());
            result.put(COLUMN_IS_GROUP_PAYOUT, transactionGroup.isGroupPayout());
            result.put(COLUMN_IS_GROUP_PRICING, transactionGroup.isGroupPricing());
            result.put(COLUMN_IS_GROUP_RENT, transactionGroup.isGroupRent());
            result.put(COLUMN_PAYOUT_MODEL_ID, transactionGroup.getPayoutModelId());
        }
        return result;
    }

    @Override
    protected TransactionGroup toObject(ContentValues contentValues) {
        TransactionGroup result = null;
        if (contentValues != null) {
            result = new TransactionGroup();
            result.setShiftSessionId(contentValues.getAsInteger(COLUMN_SHIFT_SESSION_ID));
            // Status.valueOf is called with the stored integer only when the column holds a value,
            // so a row without a status gives a group with no status set.
            if (contentValues.get(COLUMN_STATUS) != null) {
                result.setStatus(Status.valueOf(contentValues.getAsInteger(COLUMN_STATUS)));
            }
            result.setComplete(contentValues.getAsBoolean(COLUMN_IS_COMPLETE));
            result.setGroupPayout(contentValues.getAsBoolean(COLUMN_IS_GROUP_PAYOUT));
            result.setGroupPricing(contentValues.getAsBoolean(COLUMN_IS_GROUP_PRICING));
            result.setGroupRent(contentValues.getAsBoolean(COLUMN_IS_GROUP_RENT));
            result.setPayoutModelId(contentValues.getAsInteger(COLUMN_PAYOUT_MODEL_ID));
        }
        return result;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_SHIFT_SESSION_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_STATUS, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_IS_COMPLETE, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_IS_GROUP_PAYOUT, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_IS_GROUP_PRICING, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_IS_GROUP_RENT, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_PAYOUT_MODEL_ID, "INTEGER"));
        return result;
    }


    /**
     * Keeps, in their original order, the groups from the given list whose shift session id equals
     * the shift's id, and leaves the input list unchanged. The shift must have a non-null id
     * because intValue is called on it. For a shift with id 7 and groups with session ids 7, 3 and
     * 7, the first and third groups are returned.
     */
    public List<TransactionGroup> findAllGroupsInListFromThisShift(ShiftSession shift, List<TransactionGroup> tglist) {
        List<TransactionGroup> nlist = new ArrayList<>();
        int desiredShiftSessionId = shift.getId().intValue();
        //filter out the tx groups from a different shift session

        for(TransactionGroup tg : tglist){
            if(tg.shiftSessionId == desiredShiftSessionId ){
                nlist.add(tg);
            }
        }
        return nlist;
    }
}
