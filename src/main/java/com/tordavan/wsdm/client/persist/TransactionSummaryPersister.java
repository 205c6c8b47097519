/*
 * Persists per-transaction summaries, each a transaction id, a date and a price, in their own
 * table. getSummaries selects by transaction id. toColumns and toObject convert between Summary
 * and ContentValues, storing the date as SQLite text through DateUtils, and getColumns declares
 * the three columns to the base SQLitePersister.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.util.Log;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.model.Transaction;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class TransactionSummaryPersister extends SQLitePersister<Transaction.Summary> {

  private static final String TABLE_NAME = "transaction_summary";

  public static final String COLUMN_TRANSACTION_ID = "transaction_id";
  public static final String COLUMN_DATE = "date";
  public static final String COLUMN_PRICE = "price";

  public TransactionSummaryPersister(Database database) {
    super(database);
  }

  public List<Transaction.Summary> getSummaries(Transaction transaction) {
    StringBuilder where = new StringBuilder();
    // When the transaction or its id is missing, the where string stays empty and is passed to get
    // unchanged. Otherwise it reads, for example, transaction_id=12.
    if (transaction != null && transaction.getId() != null) {
      where.append(COLUMN_TRANSACTION_ID).append("=").append(transaction.getId());
    }
    return get(where.toString());
  }

  @Override
  protected ContentValues toColumns(Transaction.Summary summary) {
    // A null summary maps to null values.
    ContentValues result = null;
    if (summary != null) {
      result = new ContentValues();
      result.put(COLUMN_TRANSACTION_ID, summary.getTransactionId());
      result.put(COLUMN_DATE, DateUtils.dateToSqlite(summary.getDate()));
      result.put(COLUMN_PRICE, summary.getPrice());
    }
    return result;
  }

  @Override
  protected Transaction.Summary toObject(ContentValues contentValues) {
    Transaction.Summary result = null;
    if (contentValues != null) {
      result = new Transaction.Summary();
      result.setTransactionId(contentValues.getAsInteger(COLUMN_TRANSACTION_ID));
      result.setPrice(contentValues.getAsInteger(COLUMN_PRICE));
      // A date that cannot be parsed discards the whole summary: the error is logged and null is
      // returned instead of a summary with no date.
      try {
        result.setDate(DateUtils.dateFromSqlite(contentValues.getAsString(COLUMN_DATE)));
      } catch (ParseException e) {
        result = null;
        Log.e(getClass().getSimpleName(), "Failed to pull Transaction Summary date from database.", e);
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
    // Each name matches a key used in toColumns and toObject. The price column holds an integer
    // and the date holds text.
    List<Column> result = new ArrayList<Column>();

    result.add(new Column(COLUMN_TRANSACTION_ID, "INTEGER"));
    result.add(new Column(COLUMN_PRICE, "INTEGER"));
    result.add(new Column(COLUMN_DATE, "TEXT"));

    return result;
  }
}
