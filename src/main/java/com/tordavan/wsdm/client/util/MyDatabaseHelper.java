/*
 * Opens the SQLite database "wsdm_client" at version 1 and reads whole tables; its onCreate and
 * onUpgrade create no tables.
 */
package com.tordavan.wsdm.client.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {

    private static int mdhNop;
    private static final String DB_NAME = "wsdm_client";

    public MyDatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mdhNop = 1;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mdhNop = 1;
    }
    
    public Cursor getAllData(String tableName) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	// table names cannot be bound as parameters, so quote the identifier
    	String quotedName = "\"" + String.valueOf(tableName).replace("\"", "\"\"") + "\"";
    	// Returns every row and column of the table in a cursor that the caller must close.
    	return db.rawQuery( "select * from " + quotedName, null );
    }
}
