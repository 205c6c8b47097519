package com.tordavan.android.persist.sqlite;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * An interface defining methods expected of any class responsible for
 * managing a database table.
 *
 */
public interface ISQLiteTableManager {
    /**
     * Gets the name of the table.
     * @return The name of the table.
     */
    public String getTableName();

    /**
     * Executes the supplied SQL statement.
     * @param query The SQL statement to execute.
     * @throws SQLException
     */
    public void execute(String query) throws SQLException;
    /**
     * Deletes rows from the table based on the provided criteria.
     * @param whereClause A SQL where clause.
     * @return The number of objects deleted.
     */
    public int delete(String whereClause);
    /**
     * Deletes rows from the table based on the provided criteria.
     * @param whereClause A SQL where clause.
     * @param arguments Values to be substituted for contents of the where clause.
     * @return The number of objects deleted.
     */
    public int delete(String whereClause,String[] arguments);
    /**
     * Gets the number of rows in the table.
     * @return Number of rows in the table.
     */
    public long count();
    /**
     * Gets the number of rows that match the given criteria.
     * @param whereClause A SQL where clause.
     * @return Number of rows matching the given criteria.
     */
    public long count(String whereClause);
    /**
     * Gets a reference to the SQLiteDatabase.
     * @return SQLiteDatabase
     */
    public SQLiteDatabase getDb();
}
