/*
 * Writes one-to-many mapping rows by first deleting every row for a primary id and then inserting
 * the new pairs in one multi-row INSERT, with both steps between startTransaction and
 * endTransaction.
 */
package com.tordavan.wsdm.client.persist;

import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tordavan.android.persist.PersistentObject;
import com.tordavan.android.persist.sqlite.SQLiteMappingPersister;

import java.util.List;

/**
 *  Model of one-to-many mappings which allow each primary object to be mapped to multiple secondary objects (but not vice-versa).
 */
public abstract class OneToManyMappingPersister<
        PRIMARY_OBJECT_TYPE extends PersistentObject,
        SECONDARY_OBJECT_TYPE extends PersistentObject>
        extends SQLiteMappingPersister<PRIMARY_OBJECT_TYPE, SECONDARY_OBJECT_TYPE> {

    protected OneToManyMappingPersister(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }

    /**
     * Replaces the whole set of secondaries for primaryObjectId. For map(5, [7, 9]) the rows for 5
     * are deleted and "INSERT INTO <table> (<primary>,<secondary>) VALUES (5,7),(5,9)" is run. A
     * null primary id does nothing and returns true; a null or empty list only clears the mapping.
     */
    public boolean map(Integer primaryObjectId, List<Integer> secondaryObjectId) {
        boolean result = true;

        if (primaryObjectId != null) {
            startTransaction();

            if (delete(getPrimaryColumn() + '=' + primaryObjectId) >= 0) {
                try {
                    StringBuilder query = new StringBuilder();
                    query.append("INSERT INTO ").append(getTableName()).append(" (").append(getPrimaryColumn()).
                            append(",").append(getSecondaryColumn()).append(")").append(" VALUES ");
                    if (secondaryObjectId != null) {
                        for (int i = 0; i < secondaryObjectId.size(); i++) {
                            Integer tempId = secondaryObjectId.get(i);
                            query.append("(").append(primaryObjectId).append(",").append(tempId).append(")");

                            // Commas go between value groups only, never after the last one.
                            if (i < secondaryObjectId.size() - 1) {
                                query.append(",");
                            }
                        }
                    }
                    // An insert without any rows is not valid SQL; the delete alone clears the mapping.
                    if (secondaryObjectId != null && !secondaryObjectId.isEmpty()) {
                        execute(query.toString());
                    }
                } catch (SQLException e) {
                    Log.e(this.getClass().getSimpleName(), "Failed to map IDs.", e);
                    // The failure flag is handed to endTransaction below and is also the return
                    // value.
                    result = false;
                }
            }

            endTransaction(result);
        }

        return result;
    }
}
