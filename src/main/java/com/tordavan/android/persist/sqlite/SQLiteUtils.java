package com.tordavan.android.persist.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordavan.android.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility class for SQLite operations.
 */
public class SQLiteUtils {
    
    /**
     * Copies only the row the cursor is on, so the caller positions it first. Values are keyed by
     * column name, and a null cursor gives empty values.
     */
    public final static ContentValues getRow(SQLiteCursor cursor) {
        ContentValues result = new ContentValues();

        if (cursor != null) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // REAL values are read with getDouble, so they are stored as double.
                if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                    result.put(cursor.getColumnName(i), cursor.getDouble(i));
                } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                    result.put(cursor.getColumnName(i), cursor.getLong(i));
                } else if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                    result.put(cursor.getColumnName(i), cursor.getString(i));
                } else if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                    result.put(cursor.getColumnName(i), cursor.getBlob(i));
                } else if (cursor.isNull(i)) {
                    result.putNull(cursor.getColumnName(i));
                }
            }
        }
        return result;
    }

    /**
     * Selects raw data from a table in the SQLite database.
     * @param cursor The cursor object.
     * @return A list of ContentValues objects that represent raw data obtained
     * by the query.
     */
    public final static List<ContentValues> selectRaw(SQLiteCursor cursor) {
        List<ContentValues> result = new ArrayList<ContentValues>();

        if (cursor != null) {
            // Starts from the first row whatever the cursor's prior position was.
            cursor.moveToFirst();
            for (int i = 1; i <= cursor.getCount(); i++) {
                result.add(SQLiteUtils.getRow(cursor));
                cursor.moveToPosition(i);
            }
        }
        return result;
    }

    /**
     * Executes the semicolon-terminated SQL statements read from a stream.
     * 
     * @param file The stream to read the statements from.
     * @param db The database to be executed upon.
     * @throws SQLException
     * @throws IOException
     */
    public final static void executeSQLiteFile(InputStream file, SQLiteDatabase db) 
            throws SQLException, IOException {
        BufferedReader fileReader = new BufferedReader(new InputStreamReader(file));
        String line;
        StringBuilder statement = new StringBuilder();
        
        while ((line = fileReader.readLine()) != null) {
            // The true flag returns each ';' as its own token, which marks the end of a statement.
            // Pieces are joined with a space, so a statement may span lines.
            StringTokenizer tokenizer = new StringTokenizer(line, ";", true);
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (token.equals(";")) {
                    db.execSQL(statement.toString());
                    statement = new StringBuilder();
                } else {
                    statement.append(token).append(" ");
                }
            }
        }
    }
    
    public static final void copyDatabase(Context context, String existingDbName, String newDbName)
            throws IOException {
        File oldDbFile = context.getDatabasePath(existingDbName);
        // The copy is placed in the same directory as the existing database.
        File newDbFile = new File(oldDbFile.getParentFile(), newDbName);
        FileUtils.copy(oldDbFile, newDbFile);
    }
}
