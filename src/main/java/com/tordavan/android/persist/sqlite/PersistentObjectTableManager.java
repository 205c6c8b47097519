package com.tordavan.android.persist.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.tordavan.android.persist.IPersistentObject;
import com.tordavan.android.util.DateUtils;
import com.tordavan.android.util.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An extension of {@link SQLiteTableManager} for managing tables that
 * will contain {@link IPersistentObject} implementations.
 *
 */
public abstract class PersistentObjectTableManager extends SQLiteTableManager {
    /**
     * select() reads these names to fill in the ID and dates, and getTableColumns() creates them.
     * Renaming one breaks both for tables that already exist.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DATE_CREATED = "date_created";
    public static final String COLUMN_DATE_MODIFIED = "date_modified";

    protected PersistentObjectTableManager(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }

    /**
     * Provides a list of columns to include in the table in addition to the
     * ID and date columns.
     * @return Columns to include in the table.
     */
    protected abstract Collection<Column> getColumns();


    /**
     * Gets a list of persistent objects from the table.
     * @param whereClause The where clause for the query.
     * @param objectTranslator An implementation of the translator interface.
     * @param shouldGetDependents Boolean indicating whether or not to get all dependent objects.
     * @return A list of objects.
     */
    public <T extends IPersistentObject> List<T> select(String whereClause,IPersistentObjectTranslator<T> objectTranslator,boolean shouldGetDependents){
        // Null joins and orderBy, together with a limit of 0, mean no JOIN, no ORDER BY and no
        // LIMIT.
        return select(whereClause,null,null,0,objectTranslator,shouldGetDependents);
    }
    /**
     * Gets a list of persistent objects from the table.
     * @param whereClause The where clause for the query.
     * @param orderBy An SQL order by clause.
     * @param objectTranslator An implementation of the translator interface.
     * @param shouldGetDependents Boolean indicating whether or not to get all dependent objects.
     * @return A list of objects.
     */
    public <T extends IPersistentObject> List<T> select(String whereClause,String orderBy,IPersistentObjectTranslator<T> objectTranslator,boolean shouldGetDependents){
        return select(whereClause,null,orderBy,0,objectTranslator,shouldGetDependents);
    }
    /**
     * Gets a list of persistent objects from the table.
     * @param whereClause The where clause for the query.
     * @param limit Maxiumum number of records to return.
     * @param objectTranslator An implementation of the translator interface.
     * @param shouldGetDependents Boolean indicating whether or not to get all dependent objects.
     * @return A list of objects.
     */
    public <T extends IPersistentObject> List<T> select(String whereClause,long limit,IPersistentObjectTranslator<T> objectTranslator,boolean shouldGetDependents){
        return select(whereClause,null,null,limit,objectTranslator,shouldGetDependents);
    }
    /**
     * Gets a list of persistent objects from the table.
     * @param whereClause The where clause for the query.
     * @param joins A list of joins, expressed as complete SQL statement.
     * @param orderBy An SQL order by clause.
     * @param limit Maximum number of records to return.
     * @param objectTranslator An implementation of the translator interface.
     * @param shouldGetDependents Boolean indicating whether or not to get all dependent objects.
     * @return A list of objects.
     */
    public <T extends IPersistentObject> List<T> select(String whereClause,Collection<String> joins,String orderBy,long limit,IPersistentObjectTranslator<T> objectTranslator,boolean shouldGetDependents){
        return select(whereClause,null,joins,orderBy,limit,objectTranslator,shouldGetDependents);
    }

    /**
     * Selects objects as above, with whereArgs bound to the "?" marks of the where clause.
     */
    public <T extends IPersistentObject> List<T> select(String whereClause,String[] whereArgs,Collection<String> joins,String orderBy,long limit,IPersistentObjectTranslator<T> objectTranslator,boolean shouldGetDependents){
        // The query below is DISTINCT over all columns. Joins are added to the table name with
        // spaces between them, for example "t JOIN u ON ...". A limit of zero or less adds no
        // LIMIT clause.
        List<T> result = new ArrayList<T>();

        // Open the database and perform the select.
        SQLiteCursor cursor = ((SQLiteCursor)getDb().query(true,
                getTableName() + (joins != null ? " " + TextUtils.join(" ",joins) : ""),
                null,
                whereClause,
                whereArgs,
                null,
                null,
                orderBy,
                (limit > 0 ? String.valueOf(limit) : null))
        );
        // Puts the cursor on row 0. On an empty result getCount() is 0, so the loop never runs.
        cursor.moveToFirst();
        try{
            // Construct the objects from the returned rows.
            ContentValues values;
            T object;
            // Pass i reads row i-1 and then moves to row i. With 3 rows it reads positions 0, 1
            // and 2, and the last move to position 3 just lands past the end.
            for(int i=1;i<=cursor.getCount();i++){
                values = SQLiteUtils.getRow(cursor);
                object = objectTranslator.translate(values);
                // A translator may return null to leave a row out of the result.
                if(object != null){
                    // The ID and dates from the row overwrite whatever the translator set. They
                    // are applied only when the row includes that column.
                    if(values.containsKey(COLUMN_ID)){
                        object.setId(values.getAsLong(COLUMN_ID));
                    }
                    if(values.containsKey(COLUMN_DATE_CREATED)){
                        object.setDateCreated(DateUtils.dateFromSqlite(values.getAsString(COLUMN_DATE_CREATED)));
                    }
                    if(values.containsKey(COLUMN_DATE_MODIFIED)){
                        object.setDateModified(DateUtils.dateFromSqlite(values.getAsString(COLUMN_DATE_MODIFIED)));
                    }
                    // Dependents are set after the ID, so setObjectDependents can rely on getId().
                    if(shouldGetDependents){
                        objectTranslator.setObjectDependents(object);
                    }
                    result.add(object);
                }
                cursor.moveToPosition(i);
            }
        }
        catch(ParseException ex){
            // A date that fails to parse ends the loop. Objects built before that row are still
            // returned, and later rows are dropped.
            Log.e(getClass().getName(),"Failed to parse date from database.",ex);
        }
        finally{
            // Close the cursor.
            cursor.close();
        }

        return result;
    }

    /**
     * Get the maximum ID in the table.
     * @return The maximum ID in the table.
     */
    public long getMaxId(){
        // The literal "id" here must match COLUMN_ID.
        String query = "SELECT MAX(id) FROM " + getTableName();
        Cursor cursor = getDb().rawQuery(query,null);
        long result = 0;
        if(cursor.moveToFirst()){
            result = cursor.getLong(0);
            cursor.close();
        }

        return result;
    }

    /**
     * A persistent object translator is responsible for translating the contents
     * of a database row to an object.
     *
     * @param <PERSISTENT_OBJECT_TYPE> Type of persistent object returned by the translator.
     */
    public interface IPersistentObjectTranslator<PERSISTENT_OBJECT_TYPE extends IPersistentObject> {
        /**
         * Translates the provided values into an object.
         * @param columnValues A set of column values extracted from a database row.
         * @return An instance of the persistent object extracted from the provided values.
         */
        public PERSISTENT_OBJECT_TYPE translate(ContentValues columnValues);
        /**
         * Sets any dependencies required by objects of the type to be translated.
         * @param object The object to set the dependencies for.
         */
        public void setObjectDependents(PERSISTENT_OBJECT_TYPE object);
    }

    /**
     * Executes a raw query and returns the results.
     * @param query Query to execute.
     * @param selectionArgs Arguments for the query.
     * @return A list of values returned by the query.
     */
    protected List<ContentValues> selectRaw(String query,String[] selectionArgs){
        List<ContentValues> result;
        // An empty query returns an empty list and never reaches the database.
        if(!StringUtils.isEmpty(query)){
            SQLiteCursor cursor = (SQLiteCursor)getDb().rawQuery(query,selectionArgs);
            result = SQLiteUtils.selectRaw(cursor);
            cursor.close();
        }
        else{
            result = new ArrayList<ContentValues>();
        }
        return result;
    }
    /**
     * Executes a query against the table and returns the results.
     * @param columns An array of columns to return. Passing null will return all columns.
     * @param selection A filter describing the rows to return, formatted as SQL WHERE clause. An empty selection returns no rows.
     * @param orderBy How to order the rows, formatted as an SQL ORDER BY clause. Passing null will use the default sort order, which may be unordered.
     * @param limit Maximum number of rows to return. Zero or less denotes no LIMIT clause.
     * @return A list of values returned by the query.
     */
    protected List<ContentValues> selectRaw(String[] columns,String selection,String orderBy,long limit){
        List<ContentValues> result;
        // An empty selection returns no rows rather than the whole table. To read every row, pass
        // a selection that is always true, such as "1=1".
        if(!StringUtils.isEmpty(selection)){
            SQLiteCursor cursor = (SQLiteCursor)getDb().query(true,
                    getTableName(),
                    columns,
                    selection,
                    null,
                    null,
                    null,
                    orderBy,
                    (limit > 0 ? String.valueOf(limit) : null)
            );
            result = SQLiteUtils.selectRaw(cursor);
            cursor.close();
        }
        else{
            result = new ArrayList<ContentValues>();
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.tordavan.android.persist.sqlite.SQLiteTableManager#getTableColumns()
     */
    @Override
    protected List<Column> getTableColumns(){
        List<Column> result = new ArrayList<Column>();

        // The ID and the two date columns always come first, ahead of any subclass columns. Dates
        // are stored as TEXT and parsed by DateUtils.dateFromSqlite.
        result.add(new Column(COLUMN_ID,"INTEGER",true));
        result.add(new Column(COLUMN_DATE_CREATED,"TEXT"));
        result.add(new Column(COLUMN_DATE_MODIFIED,"TEXT"));

        Collection<Column> otherColumns = getColumns();
        // A null or empty result from getColumns() leaves a table with only the three base
        // columns.
        if(otherColumns != null && !otherColumns.isEmpty()){
            result.addAll(otherColumns);
        }

        return result;
    }
}
