/*
 * Implements the mapping persister contract over one SQLite table whose rows link an ID in a
 * primary column to an ID in a secondary column. Lookups in either direction build a where clause
 * of the form "<column> = <id>", add an optional caller filter, and pass it to selectReferences.
 * That method runs a distinct query, converts each row with the subclass's converter and
 * optionally fills dependents. Removal methods build the same kind of clause and pass it to the
 * inherited delete, returning either the row count or whether that count matched what was
 * expected. An object with a null ID gives an empty list, false or zero without touching the
 * database.
 */
package com.tordavan.android.persist.sqlite;

import android.content.ContentValues;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.tordavan.android.persist.IMappingPersister;
import com.tordavan.android.persist.IPersistentObject;
import com.tordavan.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Subclasses supply the two column names, the two row converters and, optionally, the dependent
 * hooks. Every query and delete here is keyed only on those two columns.
 */
public abstract class SQLiteMappingPersister<PRIMARY_OBJECT_TYPE extends IPersistentObject,SECONDARY_OBJECT_TYPE extends IPersistentObject> extends PersistentObjectTableManager implements IMappingPersister<PRIMARY_OBJECT_TYPE, SECONDARY_OBJECT_TYPE> {

    protected SQLiteMappingPersister(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.IMappingPersister#getSecondaryObjects(com.tordavan.android.persist.IPersistentObject, boolean)
     */
    @Override
    public List<SECONDARY_OBJECT_TYPE> getSecondaryObjects(PRIMARY_OBJECT_TYPE primaryObject,boolean getDependents) {
        // Delegates with a null filter. The next overload widens that to no joins, no ordering and
        // a limit of 0, which selectReferences turns into no LIMIT clause.
        return getSecondaryObjects(primaryObject,null,getDependents);
    }
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.IMappingPersister#getSecondaryObjects(com.tordavan.android.persist.IPersistentObject, java.lang.String, boolean)
     */
    @Override
    public List<SECONDARY_OBJECT_TYPE> getSecondaryObjects(PRIMARY_OBJECT_TYPE primaryObject,String where,boolean getDependents) {
        return getSecondaryObjects(primaryObject,where,null,null,0,getDependents);
    }
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.IMappingPersister#getSecondaryObjects(com.tordavan.android.persist.IPersistentObject, java.lang.String, java.util.Collection, java.lang.String, long, boolean)
     */
    @Override
    public List<SECONDARY_OBJECT_TYPE> getSecondaryObjects(PRIMARY_OBJECT_TYPE primaryObject,String where,Collection<String> joins,String orderBy,long limit,boolean getDependents){
        List<SECONDARY_OBJECT_TYPE> result = new ArrayList<SECONDARY_OBJECT_TYPE>();

        // Without a primary ID there is nothing to match, so the empty list is returned and no
        // query runs.
        if(primaryObject != null && primaryObject.getId() != null){
            // Construct the query and make the call.
            StringBuilder query = new StringBuilder();
            // The caller's filter is appended after AND without parentheses, so SQL precedence
            // applies to it as written. For ID 7 and filter "a = 1 OR b = 2", the clause becomes
            // "<primary column> = 7 AND a = 1 OR b = 2", which SQL evaluates as "(... AND a = 1)
            // OR b = 2".
            query.append(getPrimaryColumn()).append(" = ").append(primaryObject.getId()).append((TextUtils.isEmpty(where) ? "" : " AND " + where));
            // Resolves to the private overload whose first argument is the built clause; it
            // converts rows with toSecondaryObject.
            result = getSecondaryObjects(query.toString(),joins,orderBy,limit,getDependents);
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.IMappingPersister#getPrimaryObjects(com.tordavan.android.persist.IPersistentObject, boolean)
     */
    @Override
    public List<PRIMARY_OBJECT_TYPE> getPrimaryObjects(SECONDARY_OBJECT_TYPE secondaryObject,boolean getDependents) {
        return getPrimaryObjects(secondaryObject,null,getDependents);
    }
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.IMappingPersister#getPrimaryObjects(com.tordavan.android.persist.IPersistentObject, java.lang.String, boolean)
     */
    @Override
    public List<PRIMARY_OBJECT_TYPE> getPrimaryObjects(SECONDARY_OBJECT_TYPE secondaryObject,String where,boolean getDependents) {
        return getPrimaryObjects(secondaryObject,where,null,null,0,getDependents);
    }
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.IMappingPersister#getPrimaryObjects(com.tordavan.android.persist.IPersistentObject, java.lang.String, java.util.Collection, java.lang.String, long, boolean)
     */
    @Override
    public List<PRIMARY_OBJECT_TYPE> getPrimaryObjects(SECONDARY_OBJECT_TYPE secondaryObject,String where,Collection<String> joins,String orderBy,long limit,boolean getDependents){
        List<PRIMARY_OBJECT_TYPE> result = new ArrayList<PRIMARY_OBJECT_TYPE>();

        // Mirror of the secondary lookup, keyed on the secondary column: secondary ID 4 with no
        // filter gives "<secondary column> = 4", and rows are converted with toPrimaryObject.
        if(secondaryObject != null && secondaryObject.getId() != null){
            // Construct the query and make the call.
            StringBuilder query = new StringBuilder();
            query.append(getSecondaryColumn()).append(" = ").append(secondaryObject.getId()).append((TextUtils.isEmpty(where) ? "" : " AND " + where));
            result = getPrimaryObjects(query.toString(),joins,orderBy,limit,getDependents);
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.IMappingPersister#unMap(com.tordavan.android.persist.IPersistentObject)
     */
    @Override
    public boolean unMap(PRIMARY_OBJECT_TYPE primaryObject) {
        // Passes an empty filter, so the delete covers every mapping row for the primary.
        return unMap(primaryObject,"");
    }
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.IMappingPersister#unMap(com.tordavan.android.persist.IPersistentObject, java.lang.String)
     */
    @Override
    public boolean unMap(PRIMARY_OBJECT_TYPE primaryObject,String where) {
        boolean result = false;
        if(primaryObject != null && primaryObject.getId() != null){
            int deletedRows = delete(getPrimaryColumn() + " = " + primaryObject.getId() + (TextUtils.isEmpty(where) ? "" : " AND " + where));
            // True only if at least one row was removed. A primary with no mappings, or a filter
            // that matches nothing, returns false, just like a missing ID.
            if(deletedRows > 0){
                result = true;
            }
            else{
                result = false;
            }
        }
        return result;
    }
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.IMappingPersister#unMap(com.tordavan.android.persist.IPersistentObject, com.tordavan.android.persist.IPersistentObject)
     */
    @Override
    public boolean unMap(PRIMARY_OBJECT_TYPE primaryObject,SECONDARY_OBJECT_TYPE secondaryObject) {
        boolean result = false;
        if(primaryObject != null && primaryObject.getId() != null){
            if(secondaryObject != null && secondaryObject.getId() != null){
                // Success requires exactly one deleted row. If the pair was never mapped the
                // result is false. If the table held the same pair twice, both rows are deleted
                // and false is still returned.
                if(delete(getPrimaryColumn() + " = " + primaryObject.getId() + " AND " + getSecondaryColumn() + " = " + secondaryObject.getId()) == 1){
                    result = true;
                }
            }
        }

        return result;
    }
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.IMappingPersister#unMap(com.tordavan.android.persist.IPersistentObject, java.util.List)
     */
    @Override
    public boolean unMap(PRIMARY_OBJECT_TYPE primaryObject,List<SECONDARY_OBJECT_TYPE> secondaryObjects) {
        boolean result = false;
        if(primaryObject != null && primaryObject.getId() != null){
            // A null or empty list deletes nothing and returns false.
            if(secondaryObjects != null && !secondaryObjects.isEmpty()) {
                // Create an array of all the secondary IDs.
                String[] ids = new String[secondaryObjects.size()];
                for(int i=0;i<secondaryObjects.size();i++){
                    // String.valueOf turns a null ID into the text "null". An IN list entry of
                    // NULL never matches in SQL, so such an entry lowers the deleted count.
                    ids[i] = String.valueOf(secondaryObjects.get(i).getId());
                }
                // Success means the deleted count equals the list size. For example, three objects
                // of which only two are mapped delete two rows and return false. A list naming the
                // same mapped object twice deletes its one row and also returns false.
                if(delete(getPrimaryColumn() + " = " + primaryObject.getId() + " AND " + getSecondaryColumn() + " IN (" + StringUtils.implode(",",ids) + ")") == secondaryObjects.size()){
                    result = true;
                }
            }
        }
        return result;
    }
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.IMappingPersister#removePrimary(com.tordavan.android.persist.IPersistentObject)
     */
    @Override
    public int removePrimary(PRIMARY_OBJECT_TYPE primaryObject) {
        return removePrimary(primaryObject,null);
    }
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.IMappingPersister#removePrimary(com.tordavan.android.persist.IPersistentObject, java.lang.String)
     */
    @Override
    public int removePrimary(PRIMARY_OBJECT_TYPE primaryObject,String where) {
        int result = 0;
        if(primaryObject != null && primaryObject.getId() != null) {
            // Returns delete's row count directly, so 0 covers both a missing ID and no matching
            // rows.
            result = delete(getPrimaryColumn() + " = " + primaryObject.getId() + (TextUtils.isEmpty(where) ? "" : " AND " + where));
        }
        return result;
    }
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.IMappingPersister#removeSecondary(com.tordavan.android.persist.IPersistentObject)
     */
    @Override
    public int removeSecondary(SECONDARY_OBJECT_TYPE secondaryObject) {
        return removeSecondary(secondaryObject,null);
    }
    /* (non-Javadoc)
     * @see com.tordavan.android.persist.IMappingPersister#removeSecondary(com.tordavan.android.persist.IPersistentObject, java.lang.String)
     */
    @Override
    public int removeSecondary(SECONDARY_OBJECT_TYPE secondaryObject,String where) {
        int result = 0;
        if(secondaryObject != null && secondaryObject.getId() != null) {
            // Keyed on the secondary column, so this clears every primary linked to the given
            // secondary, optionally narrowed by the unparenthesised filter.
            result = delete(getSecondaryColumn() + " = " + secondaryObject.getId() + (TextUtils.isEmpty(where) ? "" : " AND " + where));
        }
        return result;
    }

    /**
     * Mapping-table column holding primary IDs. Every primary-side lookup clause and delete clause
     * built here starts with it.
     */
    protected abstract String getPrimaryColumn();
    /**
     * Mapping-table column holding secondary IDs. It is also used in the IN and pair deletes of
     * unMap.
     */
    protected abstract String getSecondaryColumn();
    /**
     * Builds a primary object from one result row, including any joined columns. Returning null
     * makes selectReferences drop that row.
     */
    protected abstract PRIMARY_OBJECT_TYPE toPrimaryObject(ContentValues values);
    protected abstract SECONDARY_OBJECT_TYPE toSecondaryObject(ContentValues values);
    /**
     * Sets the dependents for a primary object.
     * @param primaryObject An object for which dependents should be set.
     */
    protected void setPrimaryObjectDependents(PRIMARY_OBJECT_TYPE primaryObject){}
    /**
     * Sets the dependents for a secondary object.
     * @param secondaryObject An object for which dependents should be set.
     */
    protected void setSecondaryObjectDepedents(SECONDARY_OBJECT_TYPE secondaryObject){}

    /* Private Methods ********************************************************/
    private List<SECONDARY_OBJECT_TYPE> getSecondaryObjects(String query,Collection<String> joins,String orderBy,long limit,boolean getDependents){
        List<SECONDARY_OBJECT_TYPE> result = new ArrayList<SECONDARY_OBJECT_TYPE>();

        // Guards against an empty clause. The public overloads always build a non-empty one, since
        // it contains at least " = " and the ID.
        if(!StringUtils.isEmpty(query)){
            // Perform the query.
            result = selectReferences(query,
                    joins,
                    orderBy,
                    limit,
                    new IPersistentObjectTranslator<SECONDARY_OBJECT_TYPE>() {
                        /* (non-Javadoc)
                         * @see com.tordavan.android.persist.sqlite.PersistentObjectTableManager.IPersistentObjectTranslator#translate(android.content.ContentValues)
                         */
                        @Override
                        public SECONDARY_OBJECT_TYPE translate(ContentValues columnValues) {
                            // Adapts the subclass converter to the translator interface so
                            // selectReferences needs no knowledge of the concrete types.
                            return toSecondaryObject(columnValues);
                        }
                        /* (non-Javadoc)
                         * @see com.tordavan.android.persist.sqlite.PersistentObjectTableManager.IPersistentObjectTranslator#setObjectDependents(com.tordavan.android.persist.IPersistentObject)
                         */
                        @Override
                        public void setObjectDependents(SECONDARY_OBJECT_TYPE object) {
                            // Reached only when getDependents is true. The default hook is empty,
                            // so nothing happens unless a subclass overrides it.
                            setSecondaryObjectDepedents(object);
                        }
                    },
                    getDependents);
        }

        return result;
    }
    private List<PRIMARY_OBJECT_TYPE> getPrimaryObjects(String query,Collection<String> joins,String orderBy,long limit,boolean getDependents){
        List<PRIMARY_OBJECT_TYPE> result = new ArrayList<PRIMARY_OBJECT_TYPE>();

        if(!StringUtils.isEmpty(query)){
            // Perform the query.
            result = selectReferences(query,
                    joins,
                    orderBy,
                    limit,
                    new IPersistentObjectTranslator<PRIMARY_OBJECT_TYPE>() {
                        /* (non-Javadoc)
                         * @see com.tordavan.android.persist.sqlite.PersistentObjectTableManager.IPersistentObjectTranslator#translate(android.content.ContentValues)
                         */
                        @Override
                        public PRIMARY_OBJECT_TYPE translate(ContentValues columnValues) {
                            return toPrimaryObject(columnValues);
                        }
                        /* (non-Javadoc)
                         * @see com.tordavan.android.persist.sqlite.PersistentObjectTableManager.IPersistentObjectTranslator#setObjectDependents(com.tordavan.android.persist.IPersistentObject)
                         */
                        @Override
                        public void setObjectDependents(PRIMARY_OBJECT_TYPE object) {
                            setPrimaryObjectDependents(object);
                        }
                    },
                    getDependents);
        }

        return result;
    }
    /**
     * Unlike PersistentObjectTableManager.select, this copies no id or date columns onto the
     * object and binds no whereArgs. All values must already be inlined in the clause, and the
     * converter must set any ID or dates the caller needs.
     */
    private <T extends IPersistentObject> List<T> selectReferences(String whereClause,Collection<String> joins,String orderBy,long limit,IPersistentObjectTranslator<T> referenceObjectTranslator,boolean shouldGetDependents){
        // The query is DISTINCT over all columns of the table text, which is the table name
        // followed by any join clauses separated by spaces. A limit of 0 or less omits LIMIT.
        List<T> result = new ArrayList<T>();

        // Open the database and perform the select.
        SQLiteCursor cursor = ((SQLiteCursor)getDb().query(true,
                getTableName() + (joins != null ? " " + TextUtils.join(" ",joins) : ""),
                null,
                whereClause,
                null,
                null,
                null,
                orderBy,
                (limit > 0 ? String.valueOf(limit) : null))
        );
        cursor.moveToFirst();
        // Construct the objects from the returned rows.
        ContentValues values;
        T object;
        // Each pass reads the current row, then moves to index i. With three rows it reads rows 0,
        // 1 and 2, and the final moveToPosition(3) lands past the end. With zero rows the body
        // never runs.
        for(int i=1;i<=cursor.getCount();i++){
            values = SQLiteUtils.getRow(cursor);
            // Get the referenced object and add it to the returned list.
            object = referenceObjectTranslator.translate(values);
            // Rows the converter rejects with null are skipped, so the returned list can be
            // shorter than the cursor's row count.
            if(object != null){
                if(shouldGetDependents){
                    referenceObjectTranslator.setObjectDependents(object);
                }
                result.add(object);
            }
            cursor.moveToPosition(i);
        }
        cursor.close();

        return result;
    }
}
