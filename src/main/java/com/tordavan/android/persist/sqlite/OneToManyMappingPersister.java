package com.tordavan.android.persist.sqlite;

import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tordavan.android.persist.PersistentObject;

import java.util.List;

/**
 * Common methods for creating, retrieving, and removing mapping objects. This class
 * is designed to handle one-to-many relationships. Database tables are based around
 * two columns acting as foreign keys to other tables. Each row in the table represents
 * one mapping between objects.
 *
 * @param <PRIMARY_OBJECT_TYPE> Type of primary object.
 * @param <SECONDARY_OBJECT_TYPE> Type of secondary object.
 */
public abstract class OneToManyMappingPersister<PRIMARY_OBJECT_TYPE extends PersistentObject,SECONDARY_OBJECT_TYPE extends PersistentObject> extends SQLiteMappingPersister<PRIMARY_OBJECT_TYPE, SECONDARY_OBJECT_TYPE> {

    protected OneToManyMappingPersister(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }

    /**
     * Creates mappings between a primary object and a list of secondary objects.
     * Any mappings that originally existed for the primary object are removed
     * before setting the new mapping values.
     * @param primaryId ID of the primary object to map to.
     * @param secondaryIds List of secondary object IDs to map to the primary object.
     * @return Boolean indicating success or failure.
     */
    public boolean map(Integer primaryId,List<Integer> secondaryIds){
        // Starts as true, so a null primaryId returns true without touching the table or opening a
        // transaction.
        boolean result = true;

        // Make sure the primary ID is set.
        if(primaryId != null) {
            // Delete all existing mappings.
            startTransaction();
            // Zero deleted rows still passes this check. A primary with no earlier mappings goes
            // straight on to the insert.
            if(delete(getPrimaryColumn() + "=" + primaryId) >= 0){
                try {
                    StringBuilder query = new StringBuilder();
                    query.append("INSERT INTO ").append(getTableName()).append(" (").append(getPrimaryColumn()).append(",").append(getSecondaryColumn()).append(") VALUES ");
                    if(secondaryIds != null){
                        for(int i=0;i<secondaryIds.size();i++){
                            Integer secondaryId = secondaryIds.get(i);
                            // With primaryId 5 and secondaryIds [2,3], the statement ends "VALUES
                            // (5,2),(5,3)". Every secondary goes in a single INSERT.
                            query.append("(").append(primaryId).append(",").append(secondaryId).append(")");
                            // Commas go only between tuples, never after the last one.
                            if(i < secondaryIds.size() - 1){
                                query.append(",");
                            }
                        }
                    }
                    if(secondaryIds != null && !secondaryIds.isEmpty()){
                        execute(query.toString());
                    }
                }
                catch(SQLException ex){
                    Log.e(getClass().getSimpleName(),"Failed to map IDs.",ex);
                    result = false;
                }
            }
            // The delete and the insert share one transaction. endTransaction receives false when
            // the insert threw, and true otherwise.
            endTransaction(result);
        }

        return result;
    }
}
