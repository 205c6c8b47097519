/*
 * Extends BaseTransactionDataPointPersister for the data points of a transaction's service, giving
 * it the table name and, in toDataPoint, the element object to create. Besides a table lookup by
 * transaction id, static helpers search or filter a list already held in memory by data point id
 * or transaction id. removeAll clears a transaction's entries both from such a list and from the
 * table.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.wsdm.client.model.Transaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransactionServiceDataPointPersister extends BaseTransactionDataPointPersister<Transaction.ServiceDataPoint> {

  public static final String TABLE_NAME = "transaction_service_data_point";

  public TransactionServiceDataPointPersister(Database database) {
    super(database);
  }

  @Override
  protected Transaction.ServiceDataPoint toDataPoint(ContentValues contentValues) {
    return new Transaction.ServiceDataPoint();
  }

  @Override
  public String getTableName() {
    return TABLE_NAME;
  }

  public List<Transaction.ServiceDataPoint> getServiceDataPoints(Transaction transaction) {
    // The transaction must be non-null. The filter has the form transaction_id=<id>.
    return get("transaction_id" + "=" + transaction.getId());
  }

  /**
   * Scans in list order and returns the first element whose data point id equals desiredDPid, or
   * null when nothing matches or the list is empty.
   */
  public static Transaction.ServiceDataPoint findDataPointFromListByDataPointId (List<Transaction.ServiceDataPoint> tlist, 
      int desiredDPid){
    Transaction.ServiceDataPoint tsdp = null;

    Iterator<Transaction.ServiceDataPoint> iterator = tlist.iterator();
    while (iterator.hasNext()) {
      tsdp = iterator.next();
      if (tsdp.getDataPointId()==desiredDPid){
        break;
      } else {
        // Resetting on each miss stops the last element from being returned after a search that
        // found nothing.
        tsdp = null;
      }
    }

    return tsdp;
  }
  /**
   * Returns a new list of the matching elements in their original order and leaves tlist
   * unchanged.
   */
  public static List<Transaction.ServiceDataPoint> findAllServiceDataPointsFromListByTransactionId (List<Transaction.ServiceDataPoint> tlist, 
      int txId){
    List<Transaction.ServiceDataPoint> curlist = new ArrayList<Transaction.ServiceDataPoint>();

    for (Transaction.ServiceDataPoint tsdp : tlist){
      if (tsdp.transactionId==txId){
        curlist.add(tsdp);        
      }
    }

    return curlist;
  }
  public static void removeAllFromListByTransactionId (List<Transaction.ServiceDataPoint> tlist, 
      int txId){
    // Matches are collected first and removed afterwards, because removing from tlist inside the
    // for-each loop would throw ConcurrentModificationException.
    List<Transaction.ServiceDataPoint> curlist = new ArrayList<Transaction.ServiceDataPoint>();

    for (Transaction.ServiceDataPoint tsdp : tlist){
      if (tsdp.transactionId==txId){
        curlist.add(tsdp);        
      }
    }

    tlist.removeAll(curlist);
  }


  /**
   * Drops the transaction's entries from the in-memory list, then deletes its rows from the table.
   * It returns true only when at least one table row was deleted, whatever the list held.
   */
  public boolean removeAll(long transactionId, List<Transaction.ServiceDataPoint> allServiceDataPointsList) {
    List<Transaction.ServiceDataPoint> itemsToRemove = new ArrayList<Transaction.ServiceDataPoint>();

    for (Transaction.ServiceDataPoint jdp : allServiceDataPointsList) {
      if (jdp.getTransactionId() == transactionId) {
        itemsToRemove.add(jdp);
      }
    }

    allServiceDataPointsList.removeAll(itemsToRemove);

    boolean result = false;

    int count = remove("transaction_id" + " = " + transactionId);

    if (count > 0) {
      result = true;
    }

    return result;
  }
}
