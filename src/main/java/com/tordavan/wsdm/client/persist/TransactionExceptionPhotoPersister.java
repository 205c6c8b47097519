/*
 * Stores photo records for transaction exceptions, each row holding the owning exception's id and
 * a file path. Rows are written and read through toColumns and toObject. removePhotos deletes
 * every photo of one exception, and TransactionExceptionPersister calls it when it clears a
 * transaction's exceptions.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.TransactionException;

import java.util.ArrayList;
import java.util.List;

public class TransactionExceptionPhotoPersister extends SQLitePersister<TransactionException.Photo> {

    public static final String COLUMN_TRANSACTION_EXCEPTION_ID = "transaction_exception_id";
    public static final String COLUMN_FILE_PATH = "file_path";

    public TransactionExceptionPhotoPersister(Database database) {
        super(database);
    }

    public void removePhotos(TransactionException ex) {
        // An exception without an id has no stored photos, so nothing is removed; otherwise all
        // rows carrying its id go in a single delete.
        if (ex.getId() != null) {
            remove(COLUMN_TRANSACTION_EXCEPTION_ID + "=" + ex.getId());
        }
   }

    @Override
    protected ContentValues toColumns(TransactionException.Photo photo) {
        ContentValues result = null;
        // Only the owning exception id and the file path are stored; a null photo gives a null
        // row.
        if (photo != null) {
            result = new ContentValues();
            result.put(COLUMN_TRANSACTION_EXCEPTION_ID, photo.getTransactionExceptionId());
            result.put(COLUMN_FILE_PATH, photo.getFilePath());
        }
        return result;
    }

    @Override
    protected TransactionException.Photo toObject(ContentValues contentValues) {
        TransactionException.Photo result = null;
        if (contentValues != null) {
            result = new TransactionException.Photo();
            result.setTransactionExceptionId(contentValues.getAsInteger(COLUMN_TRANSACTION_EXCEPTION_ID));
            result.setFilePath(contentValues.getAsString(COLUMN_FILE_PATH));
        }
        return result;
    }

    @Override
    public String getTableName() {
        return "transaction_exception_photo";
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_TRANSACTION_EXCEPTION_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_FILE_PATH, "TEXT"));
        return result;
    }
}
