package com.tordavan.android.persist.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tordavan.android.util.StringUtils;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Abstract class that manages a SQLite table.
 */
public abstract class SQLiteTableManager implements ISQLiteTableManager {
    
    /**
     * Only the helper is kept. The database handle is fetched again on every getDb call.
     */
    private SQLiteOpenHelper _databaseHelper;
    
    /**
     * Do not use. For use in subclasses only.
     */
    protected SQLiteTableManager(SQLiteOpenHelper databaseHelper) {
        _databaseHelper = databaseHelper;
    }
    
    /**
     * Database handle for the underlying SQLite database.
     */
    @Override
    public SQLiteDatabase getDb() {
        // SQLiteOpenHelper opens, and if needed creates or upgrades, the database on the first
        // call, then returns the same open instance.
        return _databaseHelper.getWritableDatabase();
    }
    
    /**
     * Initializes a table in the SQLite database using the following approach:
     * 
     * 1. The table definition is obtained from the implementation of the subclass (see
     *    {@link #getTableColumns()}.
     * 2. If {@code dropExisting} is true, the table is dropped.
     * 3. The table is constructed from the specified columns.
     * 4. The statements are executed within a transaction on the database object.
     * 
     * If an exception occurs, the transaction is rolled back.
     * 
     * @param dropExisting Flag indicating whether or not to drop the existing table.
     * @param db The SQLite database object to execute above commands on.
     * @throws SQLException If thrown by the database.
     */
    public void initializeTable(boolean dropExisting, SQLiteDatabase db) throws SQLException {
        StringBuilder query = new StringBuilder();
        
        if (dropExisting) {
            // Drop and create are joined with ';' in one string. execute splits them, because
            // execSQL runs one statement at a time.
            query.append("DROP TABLE IF EXISTS " + getTableName() + ";"); 
        }
        query.append("CREATE TABLE IF NOT EXISTS " + getTableName() + " (");
        // getTableColumns is called on every pass, so it must return the same list each time.
        for (int i = 0; i < getTableColumns().size(); i++) {
            Column column = getTableColumns().get(i);
            query.append(column.getName()); 
            query.append(" "); 
            query.append(column.getType());
            // Each column gets at most one constraint. PRIMARY KEY wins over UNIQUE, and UNIQUE
            // wins over the check. Example: Column("id", TYPE_INTEGER, true) gives "id INTEGER
            // PRIMARY KEY".
            if (column.isPrimaryKey()) {
                query.append(" PRIMARY KEY");
            } else if (column.isUnique()) {
                query.append(" UNIQUE");
            } else if (column.getCheckExpression() != null) {
                query.append(" ");
                // Appended verbatim, so the expression must be a complete clause such as
                // CHECK(...).
                query.append(column.getCheckExpression());
            }
            // Adds a comma between columns, but none after the last.
            if (i != getTableColumns().size() - 1) {
                query.append(",");
            }
        }
        query.append(");");
        // Runs on the db passed in, not on getDb().
        db.beginTransaction();
        try {
            // If a statement throws, the transaction is never marked successful. The finally block
            // then rolls back the drop as well, and the exception propagates.
            execute(query.toString(), db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Initiates a SQLite transaction on the table. To be used in case a series of 
     * insert/update/delete operations need to be performed together.
     */
    public void startTransaction() {
        // Each call must be matched by endTransaction. Android transactions nest, and an unmatched
        // one leaves the database locked in the transaction.
        getDb().beginTransaction();
    }
    
    /**
     * Ends a SQLite transaction on the table. To be used in case a series of 
     * insert/update/delete operations need to be performed together.
     * @param isSuccess A flag indicating whether the transaction should be 
     * marked as successful.
     */
    public void endTransaction(boolean isSuccess) {
        // A false flag leaves the transaction unmarked, so endTransaction rolls it back.
        if (isSuccess) {
            getDb().setTransactionSuccessful();
        }
        getDb().endTransaction();
    }
    
    /**
     * @see #count(String).
     */
    @Override
    public long count() {
        return count(null);
    }
    
    /**
     * Counts the number of rows in the table that match the specified parameters.
     * 
     * @param whereClause The where clause of the query.
     * @return The count.
     */
    @Override
    public long count(String whereClause) { 
        StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM " + getTableName());
        // A null or empty clause counts every row. Otherwise the clause is inserted verbatim.
        if (!StringUtils.isEmpty(whereClause)) {
            query.append(" WHERE " + whereClause);
        }
        Cursor cursor = getDb().rawQuery(query.toString(), null);
        // COUNT(*) always returns exactly one row, so the move needs no check.
        cursor.moveToFirst();
        long result = cursor.getLong(0);
        cursor.close();
        return result;
    }
    
    /**
     * Executes a SQL statement. For Internal Use only.
     * @param statement The statement to be executed.
     */
    @Override
    public final void execute(String statement) throws SQLException {
    	execute(statement, getDb());
    }
    
    /**
     * See {@link #delete(String, String[])}.
     */
    @Override
    public int delete(String whereClause) {
        // With no arguments, the clause must hold its values inline.
        return delete(whereClause, null);
    }
    
    /**
     * Deletes rows from the table using the specified query parameters.
     * 
     * @param whereClause The where clause of the query.
     * @param whereArgs Arguments for the where clause, can use ? placeholders.
     * @return The number of rows deleted, -1 if the where clause is empty.
     */
    @Override
    public int delete(String whereClause, String[] whereArgs) {
        // -1 separates "not run" from "nothing matched" (0). An empty clause never reaches
        // SQLiteDatabase.delete, which would delete every row.
        int rowsAffected = -1;
        if (!StringUtils.isEmpty(whereClause)) {
            Log.v(getClass().getName(), "SQL delete where: " + whereClause);
            rowsAffected = getDb().delete(getTableName(), whereClause, whereArgs);
        }
        return rowsAffected;
    }
    
    /**
     * Accesses the table definiton by retrieving a list of table columns.
     * @return The table columns.
     */
    protected abstract List<Column> getTableColumns();
    
    /**
     * Executes a set of SQL statements on the database. It uses a tokenizer to 
     * break up the incoming string by a semicolon delimeter. This is because the SQL 
     * execute method only supports execution of one statement at a time - so 
     * we need to break it up somehow, since we may be dealing with multiple statements.
     * Operates on the specified database.
     * @param statement The statement to be executed.
     * @param db The database to execute the statements on.
     */
    public static final void execute(String statement, SQLiteDatabase db) throws SQLException {
        // Every ';' splits the input, so a statement must not contain a semicolon inside a literal
        // or a trigger body.
        StringTokenizer tokenizer = new StringTokenizer(statement, ";", false);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // Blank pieces, such as the one after a trailing ';', are skipped.
            if (!StringUtils.isBlank(token)) {
                Log.v(SQLiteTableManager.class.getName(), "Executing SQL: " + token);
                db.execSQL(token);
            }
        }
    }

    /**
     * Class representing a column from a tabla definition.
     */
    public static class Column {
        /**
         * SQLite storage class names, used as column types.
         */
        public static final String TYPE_NULL = "NULL";
        public static final String TYPE_INTEGER = "INTEGER";
        public static final String TYPE_REAL = "REAL";
        public static final String TYPE_TEXT = "TEXT";
        public static final String TYPE_BLOB = "BLOB";
        
        private String name;
        private String type;
        private boolean isPrimaryKey;
        private boolean isUnique;
        private String checkExpression;
        
        public Column(String name, String type) {
            this(name, type, false);
        }
        
        public Column(String name, String type, boolean isPrimaryKey) {
            this(name, type, isPrimaryKey, false, null);
        }
        
        public Column(String name, String type, boolean isPrimaryKey, boolean isUnique,
                String checkExpression) {
            this.name = name;
            this.type = type;
            this.isPrimaryKey = isPrimaryKey;
            this.isUnique = isUnique;
            this.checkExpression = checkExpression;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getType() {
            return type;
        }
        public void setType(String type) {
            this.type = type;
        }
        public boolean isPrimaryKey() {
            return isPrimaryKey;
        }
        public void setPrimaryKey(boolean primaryKey) {
            isPrimaryKey = primaryKey;
        }
        public boolean isUnique() {
            return isUnique;
        }
        public void setUnique(boolean unique) {
            isUnique = unique;
        }
        public String getCheckExpression() {
            return checkExpression;
        }
        public void setCheckExpression(String checkExpression) {
            this.checkExpression = checkExpression;
        }
    }
}
