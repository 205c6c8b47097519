/*
 * Stores transaction receipts in their own table and fills each loaded receipt's data points
 * through the receipt data point persister, which the constructor takes from the Database. Queries
 * select receipts by transaction id, sometimes also by active status, and build their where
 * clauses by concatenating ids and status values into strings. toColumns and toObject convert
 * between Receipt and ContentValues. They turn the date into SQLite text through DateUtils and
 * store payment type and status as integer values. getColumns declares the ten matching columns.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.util.Log;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.Status;
import com.tordavan.wsdm.client.model.Transaction;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class TransactionReceiptPersister extends SQLitePersister<Transaction.Receipt> {

  public static final String TABLE_NAME = "transaction_receipt";

  public static final String COLUMN_TRANSACTION_ID = "transaction_id";
  public static final String COLUMN_DATE = "date";
  public static final String COLUMN_PRICE = "price";
  public static final String COLUMN_PAYMENT_TYPE = "payment_type";
  public static final String COLUMN_SUPERVISOR_SIGNATURE_ID = "supervisor_signature";
  public static final String COLUMN_WITNESS_SIGNATURE_ID = "witness_signature";
  public static final String COLUMN_REFUSED = "refused";
  public static final String COLUMN_WORK_CODES = "work_codes";
  public static final String COLUMN_DISCLAIMER = "disclaimer";
  public static final String COLUMN_STATUS = "status";

  /**
   * Supplies the data points that setDependents attaches. It is set in the constructor from the
   * Database and can be replaced through the setter.
   */
  private TransactionReceiptDataPointPersister transactionReceiptDataPointPersister;

  public TransactionReceiptPersister(Database database) {
    super(database);

    transactionReceiptDataPointPersister = database.getTransactionReceiptDataPointManager();
  }

  public List<Transaction.Receipt> getReceipts(Transaction transaction) {
    StringBuilder where = new StringBuilder();
    // With no transaction or no id the filter stays empty and is passed to get unchanged.
    if (transaction != null && transaction.getId() != null) {
      where.append(COLUMN_TRANSACTION_ID).append("=").append(transaction.getId());
    }
    return get(where.toString());
  }

  /**
   * Counts all receipts of one transaction whatever their status. The transaction must be
   * non-null.
   */
  public long count(Transaction transaction) {
    return count(COLUMN_TRANSACTION_ID + "=" + transaction.getId());
  }

  /**
   * Counts like count(Transaction) but also requires the status column to match Status.Active.
   */
  public long countActive(Transaction transaction) {
    return count(COLUMN_STATUS + "=" + Status.Active + " AND " +
      COLUMN_TRANSACTION_ID + "=" + transaction.getId());
  }

  public Transaction.Receipt getLastReceipt(Transaction transaction, List<DataPoint> dataPoints) {
    Transaction.Receipt result = null;
    // The subquery picks the highest id among the transaction's active receipts, so the outer
    // query matches at most one row. For example, active receipts with ids 3, 7 and 9 give receipt
    // 9.
    List<Transaction.Receipt> receipts =
      get("id IN (SELECT MAX(id) FROM " + TABLE_NAME + " WHERE " + COLUMN_STATUS + "=" + Status.Active +
        " AND " + COLUMN_TRANSACTION_ID + "=" + transaction.getId() + ")");

    // Null is returned unless exactly one receipt came back. This covers a transaction with no
    // active receipts, where MAX yields NULL and the IN test matches nothing.
    if (receipts.size() == 1) {
      result = receipts.get(0);
    }
    return result;
  }

  public void setTransactionReceiptDataPointPersister(TransactionReceiptDataPointPersister transactionReceiptDataPointPersister) {
    this.transactionReceiptDataPointPersister = transactionReceiptDataPointPersister;
  }

  @Override
  protected void setDependents(Transaction.Receipt object) {
    if (transactionReceiptDataPointPersister == null) {

    }
    // Loads the data points whose receipt_id equals this receipt's id and sets them on the
    // receipt.
    object.setDataPoints(transactionReceiptDataPointPersister.getReceiptDataPoints(object));
  }

  @Override
  protected ContentValues toColumns(Transaction.Receipt receipt) {
    ContentValues result = null;
    if (receipt != null) {
      result = new ContentValues();
      result.put(COLUMN_TRANSACTION_ID, receipt.getTransactionId());
      result.put(COLUMN_DATE, DateUtils.dateToSqlite(receipt.getDate()));
      result.put(COLUMN_PRICE, receipt.getPrice());
      // Payment type and status are put only when present, so a null leaves the key out of the
      // values instead of storing a null.
      if (receipt.getPaymentType() != null) {
        result.put(COLUMN_PAYMENT_TYPE, receipt.getPaymentType().getValue());
      }
      result.put(COLUMN_SUPERVISOR_SIGNATURE_ID, receipt.getSupervisorSignatureId());
      result.put(COLUMN_WITNESS_SIGNATURE_ID, receipt.getWitnessSignatureId());
      // The refused boolean goes into an INTEGER column, and toObject reads it back with
      // getAsBoolean.
      result.put(COLUMN_REFUSED, receipt.isRefused());
      result.put(COLUMN_WORK_CODES, receipt.getWorkCodes());
      result.put(COLUMN_DISCLAIMER, receipt.getDisclaimer());
      if (receipt.getStatus() != null) {
        result.put(COLUMN_STATUS, receipt.getStatus().getValue());
      }
    }
    return result;
  }

  public void removeAll(Transaction transaction) {
    // Only a transaction that has an id deletes anything. Every receipt row with that
    // transaction_id is removed.
    if (transaction.getId() != null) {
      remove(COLUMN_TRANSACTION_ID + "=" + transaction.getId());
    }
  }

  @Override
  protected Transaction.Receipt toObject(ContentValues contentValues) {
    Transaction.Receipt result = null;
    if (contentValues != null) {
      result = new Transaction.Receipt();
      result.setTransactionId(contentValues.getAsInteger(COLUMN_TRANSACTION_ID));
      result.setPrice(contentValues.getAsInteger(COLUMN_PRICE));
      // Enum fields are rebuilt with valueOf(int) only when the column holds a value, because
      // intValue on a null Integer would throw.
      if (contentValues.get(COLUMN_PAYMENT_TYPE) != null) {
        result.setPaymentType(Service.PaymentType.valueOf(contentValues.getAsInteger(COLUMN_PAYMENT_TYPE).intValue()));
      }
      result.setSupervisorSignatureId(contentValues.getAsInteger(COLUMN_SUPERVISOR_SIGNATURE_ID));
      result.setWitnessSignatureId(contentValues.getAsInteger(COLUMN_WITNESS_SIGNATURE_ID));
      result.setRefused(contentValues.getAsBoolean(COLUMN_REFUSED));
      result.setWorkCodes(contentValues.getAsString(COLUMN_WORK_CODES));
      result.setDisclaimer(contentValues.getAsString(COLUMN_DISCLAIMER));
      if (contentValues.get(COLUMN_STATUS) != null) {
        result.setStatus(Status.valueOf(contentValues.getAsInteger(COLUMN_STATUS).intValue()));
      }
      // If the date fails to parse, the whole receipt is discarded: the error is logged and the
      // method returns null instead of a receipt without a date.
      try {
        result.setDate(DateUtils.dateFromSqlite(contentValues.getAsString(COLUMN_DATE)));
      } catch (ParseException e) {
        result = null;
        Log.e(getClass().getSimpleName(), "Failed to pull Transaction Receipt date from database.", e);
      }
    }

    return result;
  }

  @Override
  public String getTableName() {
    return TABLE_NAME;
  }

  @Override
  protected List<Column> getColumns() {
    // The types line up with toColumns: the date, work codes and disclaimer are TEXT, and the ids,
    // price, enum values and refused flag are INTEGER.
    List<Column> result = new ArrayList<Column>();

    result.add(new Column(COLUMN_TRANSACTION_ID, "INTEGER"));
    result.add(new Column(COLUMN_DATE, "TEXT"));
    result.add(new Column(COLUMN_PRICE, "INTEGER"));
    result.add(new Column(COLUMN_PAYMENT_TYPE, "INTEGER"));
    result.add(new Column(COLUMN_SUPERVISOR_SIGNATURE_ID, "INTEGER"));
    result.add(new Column(COLUMN_WITNESS_SIGNATURE_ID, "INTEGER"));
    result.add(new Column(COLUMN_REFUSED, "INTEGER"));
    result.add(new Column(COLUMN_WORK_CODES, "TEXT"));
    result.add(new Column(COLUMN_DISCLAIMER, "TEXT"));
    result.add(new Column(COLUMN_STATUS, "INTEGER"));

    return result;
  }
}
