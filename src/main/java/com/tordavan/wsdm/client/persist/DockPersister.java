/*
 * Maps Dock objects to rows of the "dock" SQLite table, whose only declared data column is the
 * name. toColumns and toObject are mirror conversions, and getColumns declares the column that
 * both of them rely on.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Dock;

import java.util.ArrayList;
import java.util.List;

public class DockPersister extends SQLitePersister<Dock> {

    public static final String COLUMN_NAME = "name";

    public DockPersister(Database database) {
        super(database);
    }

    @Override
    protected ContentValues toColumns(Dock object) {
        // A null Dock yields null rather than an empty ContentValues, and toObject treats a null
        // row the same way.
        ContentValues result = null;
        if (object != null) {
            result = new ContentValues();
            result.put(COLUMN_NAME, object.getName());
        }

        return result;
    }

    @Override
    protected Dock toObject(ContentValues columns) {
        Dock result = null;
        if (columns != null) {
            result = new Dock();
            result.setName(columns.getAsString(COLUMN_NAME));
        }

        return result;
    }

    @Override
    public String getTableName() {
        return "dock";
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        // Must stay in step with the COLUMN_NAME key that both conversions read and write.
        result.add(new SQLiteTableManager.Column(COLUMN_NAME, "TEXT"));
        return result;
    }
}
