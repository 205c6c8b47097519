/*
 * Stores the exceptions recorded against a transaction, each row linked to its transaction by id,
 * and keeps each exception's photos in step through a photo persister. That photo persister is
 * injected by a setter after construction. removeExceptions, saveDependents and setDependents all
 * use it, so it must be set before any of them runs. Saving an exception also saves its photos,
 * loading one fills in its photos, and removing a transaction's exceptions removes their photos
 * first.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionException;

import java.util.ArrayList;
import java.util.List;

public class TransactionExceptionPersister extends SQLitePersister<TransactionException>{

    public static final String COLUMN_TRANSACTION_ID = "transaction_id";
    public static final String COLUMN_ITEM_COUNT = "item_count";
    public static final String COLUMN_ITEM = "item";
    public static final String COLUMN_IS_FAULT_OF_CARRIER = "is_fault_of_carrier";
    public static final String COLUMN_TYPE = "type";

    private TransactionExceptionPhotoPersister transactionExceptionPhotoPersister;

    public TransactionExceptionPersister(Database database) {
        super(database);
    }

    public List<TransactionException> getExceptions(Transaction transaction) {
       return get(COLUMN_TRANSACTION_ID + "=" + transaction.getId());
    }

    public void removeExceptions(Transaction transaction) {
        // A transaction without an id has nothing stored, so the call does nothing.
        if (transaction.getId() != null) {
            // Photos are found through the exception rows, so they are removed before those rows.
            // If the exceptions were deleted first, getExceptions would return nothing and their
            // photos would be left behind.
            for (TransactionException ex : getExceptions(transaction)) {
                transactionExceptionPhotoPersister.removePhotos(ex);
            }
            remove(COLUMN_TRANSACTION_ID + "=" + transaction.getId());
        }
    }

    public void setTransactionExceptionPhotoPersister(TransactionExceptionPhotoPersister transactionExceptionPhotoPersister) {
        this.transactionExceptionPhotoPersister = transactionExceptionPhotoPersister;
   }

    @Override
    protected ContentValues toColumns(TransactionException ex) {
        ContentValues result = null;
        if (ex != null) {
            result = new ContentValues();
            result.put(COLUMN_TRANSACTION_ID, ex.getTransactionId());
            result.put(COLUMN_ITEM_COUNT, ex.getItemCount());
            result.put(COLUMN_ITEM, ex.getItem());
            result.put(COLUMN_IS_FAULT_OF_CARRIER, ex.isFaultOfCarrier());
            // The type is optional. With no type, the column is left out of the row, and toObject
            // restores a type only when the column is non-null.
            if(ex.getType() != null){
                result.put(COLUMN_TYPE, ex.getType().getValue());
            }
        }
        return result;
    }

    @Override
    protected TransactionException toObject(ContentValues contentValues) {
        TransactionException result = null;
        if (contentValues != null) {
            result = new TransactionException();
            result.setTransactionId(contentValues.getAsInteger(COLUMN_TRANSACTION_ID));
            result.setItemCount(contentValues.getAsInteger(COLUMN_ITEM_COUNT));
            result.setItem(contentValues.getAsString(COLUMN_ITEM));
            result.setFaultOfCarrier(contentValues.getAsBoolean(COLUMN_IS_FAULT_OF_CARRIER));
            if(contentValues.get(COLUMN_TYPE) != null){
                // The type is stored as its integer value and mapped back by passing that integer
                // to Type.valueOf.
                result.setType(TransactionException.Type.valueOf(contentValues.getAsInteger(COLUMN_TYPE)));
            }
        }
        return result;
    }

    @Override
    protected boolean saveDependents(TransactionException ex) {
        boolean result = true;
        // Each photo is stamped with the exception's id before it is saved, so the exception must
        // already have its id when this runs. Saving stops at the first photo that fails and
        // returns false; photos saved before it are not undone here.
        if (ex.getPhotos() != null) {
            for (TransactionException.Photo photo : ex.getPhotos()) {
                photo.setTransactionExceptionId(ex.getId());
                if (!transactionExceptionPhotoPersister.save(photo)) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    protected void setDependents(TransactionException ex) {
        // Selects photos whose transaction_exception_id equals this exception's id, the same link
        // that saveDependents writes.
        ex.setPhotos(transactionExceptionPhotoPersister.get(TransactionExceptionPhotoPersister.COLUMN_TRANSACTION_EXCEPTION_ID + "=" + ex.getId()));
    }

    @Override
    public String getTableName() {
        return "transaction_exception";
    }

    @Override
    protected List<SQLiteTableManager.Column> getColumns() {
        List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_TRANSACTION_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_ITEM_COUNT, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_ITEM, "TEXT"));
        result.add(new SQLiteTableManager.Column(COLUMN_IS_FAULT_OF_CARRIER, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_TYPE, "INTEGER"));
        return result;
    }
}
