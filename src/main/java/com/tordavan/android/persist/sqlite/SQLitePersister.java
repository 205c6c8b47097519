package com.tordavan.android.persist.sqlite;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.IPersistentObject;
import com.tordavan.android.persist.IPersister;
import com.tordavan.android.util.DateUtils;
import com.tordavan.android.util.StringUtils;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Abstract class for persisting objects to a SQLite database.
 * @param <OBJECT_TYPE> The object type that this persister persists.
 */
public abstract class SQLitePersister <OBJECT_TYPE extends IPersistentObject> extends PersistentObjectTableManager 
        implements IPersister<OBJECT_TYPE> {
    
    /**
     * Hands the helper to the table manager base. This class keeps no database handle of its own.
     */
    protected SQLitePersister(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }
    
    /**
     * Saves an object and all its dependents to the database.
     * See {@link #save(IPersistentObject, boolean)}.
     */
    public boolean save(OBJECT_TYPE object) {
        // Defaulting to true means the row and its dependents are written inside one transaction.
        return save(object, true);
    }
    
    /**
     * Saves an object to a set of SQLite tables. An object is saved using the following logic:
     * 
     * <ul><li>Create a {@link ContentValues} object that represents values of this object.</li>
     *     <li>Set the object's date_modified field to the current date.</li>
     *     <li>If the object's id is set and a row with that id exists, update that row.</li>
     *     <li>If the object's id is set but no row with that id exists, insert a row with that id.</li>
     *     <li>If the objects id is null, it's assumed that a new row needs to be created in the
     *         associated table. Set the objects date_created field to the current date. Insert a row
     *         using the current values.</li>
     *     <li>If the object's dependencies should be saved, call {@link #saveDependents(IPersistentObject)}
     *         to save them.</li>
     *  </ul>
     *  
     *  @param object The object to be saved.
     *  @param shouldSaveDependencies Whether or not an object's dependencies should be saved too.
     *  @return Flag stating whether or not the object was successfully saved.
     */
    @Override
    public boolean save(OBJECT_TYPE object, boolean shouldSaveDependencies) {
        // Starts as true, so a null object writes nothing and still reports success.
        boolean isSuccessfullySaved = true;
        if (object != null) {
            // Columns are built before the dates are set. The dates are then put into values
            // explicitly, replacing any date_modified or date_created that toColumns supplied.
            ContentValues values = toColumns(object);
            // One timestamp is shared, so a new row gets identical created and modified dates.
            Date now = new Date();
            object.setDateModified(now);
            values.put("date_modified", DateUtils.dateToSqlite(object.getDateModified()));
            // A transaction is opened only when dependents are saved, so the row and its
            // dependents commit or roll back together. Every path through this block must reach
            // endTransaction below.
            if (shouldSaveDependencies) {
                startTransaction();
            }
            // Stays false unless the save below runs to completion and succeeds.
            boolean isCommittable = false;
            try {
            // A null id means the object has never been saved, and SQLite assigns the id.
            // date_created is set only on this path.
            if (object.getId() == null) {
                object.setDateCreated(now);                
                values.put("date_created", DateUtils.dateToSqlite(object.getDateCreated()));
                long id = getDb().insert(getTableName(), null, values);
                // SQLiteDatabase.insert returns -1 on error. This branch also treats a row id of 0
                // as failure, while the explicit-id branch below accepts it.
                if (id > 0) {
                    object.setId(id);
                } else {
                    isSuccessfullySaved = false;
                }
            } else if (count("id = " + object.getId()) > 0) {
                int rowsUpdated = getDb().update(getTableName(), values, "id = ?", 
                        new String[] {object.getId().toString()});
                // Success only when exactly one row changed. Zero rows and several rows both count
                // as failure.
                if (rowsUpdated == 1) {
                    isSuccessfullySaved = true;
                } else {
                    isSuccessfullySaved = false;
                }
            } else {
                // Keeps the caller's id instead of letting SQLite assign one. date_created is not
                // set on this path.
                values.put("id", object.getId());
                long id = getDb().insert(getTableName(), null, values);
                // Any non-negative row id counts as success here. Only -1 marks a failed insert.
                if (id >= 0) {
                    isSuccessfullySaved = true;
                } else {
                    isSuccessfullySaved = false;
                }
            }
            if (shouldSaveDependencies) {
                // Dependents are saved only if the row itself was saved. A dependent failure fails
                // the whole save, so the row is rolled back too.
                if (isSuccessfullySaved && saveDependents(object)) {
                    isSuccessfullySaved = true;
                } else {
                    isSuccessfullySaved = false;
                }
                isCommittable = isSuccessfullySaved;
            }
            } finally {
                if (shouldSaveDependencies) {
                    // Commits only when the row and its dependents all succeeded. Otherwise the
                    // transaction ends unmarked and SQLite rolls it back.
                    endTransaction(isCommittable);
                }
            }
        }
        // The object's date_modified, and date_created for a new object, has already been changed
        // even when this returns false.
        return isSuccessfullySaved;
    }
    
    /**
     * Removes an object from the database.
     */
    @Override
    public boolean remove(OBJECT_TYPE object) {
        // A null object, or one without an id, reports success and deletes nothing.
        boolean isSuccessfullySavedOrRemoved = true;
        // object will only have null id if it hasn't been saved
        // prior to removal - this is okay
        if (object != null && object.getId() != null) {
            int rowsAffected = getDb().delete(getTableName(), "id = ?", 
                    new String[] {object.getId().toString()});
            // No matching row counts as failure, whether it was already deleted or never stored.
            if (rowsAffected < 1) {
                isSuccessfullySavedOrRemoved = false;
            }
        }
        return isSuccessfullySavedOrRemoved;
    }
    
    /**
     * Removes object from the database where the specified criteria is met.
     * @param where The criteria for removal (without the word WHERE, for example "id = 1").
     * @param whereArgs Values bound to the criteria's ? placeholders.
     * @return The number of rows affected, 0 if the criteria is blank.
     */
    @Override
    public int remove(String where, String... whereArgs) {
        int rowsAffected = 0;
        // A blank clause deletes nothing and returns 0. SQLiteDatabase.delete with a null or empty
        // clause would remove every row.
        if (!StringUtils.isBlank(where)) {
            rowsAffected = getDb().delete(getTableName(), where, whereArgs);
        }
        return rowsAffected;
    }
    
    /**
     * Gets all objects from the database (with dependents).
     * @return List of all objects of the specified type.
     */
    public List<OBJECT_TYPE> getAll() {
        return getAll(true);
    }
    
    /**
     * Gets all objects from the database.
     * @param shouldGetDependents If dependent objects should be included.
     * @return List of all objects of the specified type.
     */
    @Override
    public List<OBJECT_TYPE> getAll(boolean shouldGetDependents) {
        // The cast selects the String overload of select. A null where clause is what getAll uses
        // to return every row.
        return select((String) null, new PersistentObjectTranslator(), shouldGetDependents);
    }
    
    /**
     * Gets objects from the database with dependents.
     * @param where The WHERE clause to constrain the query (just clause, not with WHERE).
     * @return List of objects of the specified type.
     */
    public List<OBJECT_TYPE> get(String where) {
        return get(where, true);
    }
    
    /**
     * Gets object from the database.
     * @param where The WHERE clause to constrain the query (just clause, not with WHERE).
     * @param shouldGetDependents If dependent objects should be included.
     * @return List of objects of the specified type.
     */
    @Override
    public List<OBJECT_TYPE> get(String where, boolean shouldGetDependents) {
        // Each query gets a new translator bound to this persister, so rows are built by toObject
        // and dependents are filled by setDependents.
        return select(where, new PersistentObjectTranslator(), shouldGetDependents);
    }
        
    /**
     * Gets objects from the database with dependents.
     * @param where The WHERE clause to constrain the query (just clause, not with WHERE).
     * @param orderBy The ORDER BY clause to constrain the query (just clause, not with ORDER BY).
     * @return List of objects of the specified type.
     */
    public List<OBJECT_TYPE> get(String where, String orderBy) {
        return get(where, orderBy, true);
    }
    
    /**
     * Gets objects from the database.
     * @param where The WHERE clause to constrain the query (just clause, not with WHERE).
     * @param orderBy The ORDER BY clause to constrain the query (just clause, not with ORDER BY).
     * @param shouldGetDependents If dependent objects should be included.
     * @return List of objects of the specified type.
     */
    @Override
    public List<OBJECT_TYPE> get(String where, String orderBy, boolean shouldGetDependents) {
        return select(where, orderBy, new PersistentObjectTranslator(), shouldGetDependents);
    }
        
    /**
     * Gets objects from the database with dependents.
     * @param where The WHERE clause to constrain the query (just clause, not with WHERE).
     * @param limit The row limit of the query.
     * @return List of objects of the specified type.
     */
    public List<OBJECT_TYPE> get(String where, long limit) {
        return get(where, limit, true);
    }
    
    /**
     * Gets objects from the database.
     * @param where The WHERE clause to constrain the query (just clause, not with WHERE).
     * @param limit The row limit of the query.
     * @param shouldGetDependents If dependent objects should be included.
     * @return List of objects of the specified type.
     */
    @Override
    public List<OBJECT_TYPE> get(String where, long limit, boolean shouldGetDependents) {
        return select(where, limit, new PersistentObjectTranslator(), shouldGetDependents);
    }
        
    /**
     * Gets objects from the database with dependents.
     * @param where The WHERE clause to constrain the query (just clause, not with WHERE).
     * @param orderBy The ORDER BY clause to constrain the query (just clause, not with ORDER BY).
     * @param limit The row limit of the query.
     * @return List of objects of the specified type.
     */
    public List<OBJECT_TYPE> get(String where, String orderBy, long limit) {
        return get(where, orderBy, limit, true);
    }
    
    /**
     * Gets objects from the database.
     * @param where The WHERE clause to constrain the query (just clause, not with WHERE).
     * @param orderBy The ORDER BY clause to constrain the query (just clause, not with ORDER BY).
     * @param limit The row limit of the query.
     * @param shouldGetDependents  If dependent objects should be included.
     * @return List of objects of the specified type.
     */
    @Override
    public List<OBJECT_TYPE> get(String where, String orderBy, long limit, boolean shouldGetDependents) {
        // Null joins means no join clauses are added.
        return select(where, null, orderBy, limit, new PersistentObjectTranslator(), 
                shouldGetDependents);
    }
    
    /**
     * Gets objects from the database with dependents.
     * @param where The WHERE clause to constrain the query (just clause, not with WHERE).
     * @param joins A list of join clauses to constrain the query (just clause, not with JOIN).
     * @param orderBy The ORDER BY clause to constrain the query (just clause, not with ORDER BY).
     * @param limit The row limit of the query.
     * @return List of objects of the specified type.
     */
    public List<OBJECT_TYPE> get(String where, Collection<String> joins, String orderBy, 
            long limit) {
        return select(where, joins, orderBy, limit, new PersistentObjectTranslator(), true);
    }
    
    /**
     * Gets objects from the database, without their dependents.
     * @param where The WHERE clause to constrain the query (just clause, not with WHERE).
     * @param whereArgs The values bound to the "?" marks of the WHERE clause.
     * @return List of objects of the specified type.
     */
    public List<OBJECT_TYPE> getWithArgs(String where, String... whereArgs) {
        return select(where, whereArgs, null, null, 0, new PersistentObjectTranslator(), false);
    }

    /**
     * Gets objects from the database.
     * @param where The WHERE clause to constrain the query (just clause, not with WHERE).
     * @param joins A list of join clauses to constrain the query (just clause, not with JOIN).
     * @param orderBy The ORDER BY clause to constrain the query (just clause, not with ORDER BY).
     * @param limit The row limit of the query.
     * @param shouldGetDependents  If dependent objects should be included.
     * @return List of objects of the specified type.
     */
    public List<OBJECT_TYPE> get(String where, Collection<String> joins, String orderBy, 
            long limit, boolean shouldGetDependents) {
        return select(where, joins, orderBy, limit, new PersistentObjectTranslator(),
                shouldGetDependents);
    }
    
    /**
     * Gets exactly one object from the database with dependents.
     * @param id The id of the object to be retrieved.
     * @return The object of the specified type.
     */
    public OBJECT_TYPE get(long id) {
        return get(id, true);
    }
    
    /**
     * Gets exactly one object from the database.
     * @param id The id of the object to be retrieved.
     * @param shouldGetDependents  If dependent objects should be included.
     * @return The object of the specified type.
     */
    @Override
    public OBJECT_TYPE get(long id, boolean shouldGetDependents) {
        // The id is a long, so the concatenated clause always holds a numeric literal.
        List<OBJECT_TYPE> queryResults = select("id=" + id, 
                new PersistentObjectTranslator(), shouldGetDependents);
        OBJECT_TYPE result = null;
        // Zero matches and several matches both yield null.
        if (queryResults.size() == 1) {
            result = queryResults.get(0);
        }
        return result;
    }
    
    /**
     * save and remove use the literal "id", "date_created" and "date_modified". Those must stay in
     * step with these names.
     */
    @Override
    public String getIdColumnName() {
        return "id";
    }
    
    @Override
    public String getDateCreatedColumnName() {
        return "date_created";
    }
    
    @Override
    public String getDateModifiedColumnName() {
        return "date_modified";
    }
    
    /**
     * An opportunity for subclasses to set their objects dependents.
     * Nothing is done by default.
     */
    protected void setDependents(OBJECT_TYPE object) {}
    
    /**
     * An opportunity for subclasses to save their objects dependents.
     * Returns true by default (does nothing).
     */
    protected boolean saveDependents(OBJECT_TYPE object) {
        // Overrides run inside save's transaction. Returning false makes save roll back the row as
        // well.
        return true;
    }
    
    /**
     * Converts a specified object to a set of ContentValues that can be inserted into
     * a SQLite database.
     */
    protected abstract ContentValues toColumns(OBJECT_TYPE object);
    
    /**
     * Builds an object from one row's column values. It is called through the translator for each
     * selected row.
     */
    protected abstract OBJECT_TYPE toObject(ContentValues values);

    /**
     * Delegates responsibility for creating an object and its dependents back to the persister.
     *
     */
    private class PersistentObjectTranslator implements IPersistentObjectTranslator<OBJECT_TYPE> {

        // used by parent in objects created by the subclass
        @Override
        public OBJECT_TYPE translate(ContentValues values) {
            // A non-static inner class, so it calls back into the enclosing persister's toObject.
            return toObject(values);
        }

        @Override
        public void setObjectDependents(OBJECT_TYPE object) {
            // Dependents are filled only when the caller asked for them.
            setDependents(object);
        }
    }
}
