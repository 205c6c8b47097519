/*
 * Stores Transaction.PaymentDataPoint rows in the transaction_payment_data_point table on top of
 * BaseTransactionDataPointPersister. It adds a copy between transactions that runs inside one
 * startTransaction/endTransaction pair, a query and a delete keyed on transaction_id, and static
 * helpers that search or prune lists already in memory.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.wsdm.client.model.Transaction;

import java.util.ArrayList;
import java.util.List;

public class TransactionPaymentDataPointPersister extends BaseTransactionDataPointPersister<Transaction.PaymentDataPoint>{

    
    
    public TransactionPaymentDataPointPersister(Database database) {
        super(database);
    }
    
    /**
     * Replaces the target's payment data points with copies of the source's: the target's rows are
     * deleted first, then each source point is saved as a new object carrying the target's id. to
     * needs a non-null id, since its intValue is taken for every copy.
     */
    public void copy(Transaction from, Transaction to) {

        startTransaction();
        
        remove("transaction_id"+"="+to.getId());
        boolean success = true;
        List<Transaction.PaymentDataPoint> valueList = getDataPoints(from);
        for (Transaction.PaymentDataPoint val : valueList) {
            Transaction.PaymentDataPoint retval = new Transaction.PaymentDataPoint();
            retval.setDataPointId(val.getDataPointId());
            retval.setDataPointOptionId(val.getDataPointOptionId());
            retval.setValue(val.getValue());
            retval.setTransactionId(to.getId().intValue());
            // The first failed save stops the loop and clears the flag that endTransaction
            // receives, so later points are not attempted.
            if (save(retval) == false) {
                success = false;
                break;
            }
        }
        
        endTransaction(success);
    }

    
    @Override
    public String getTableName() {
        return "transaction_payment_data_point";
    }

    
    @Override
    protected Transaction.PaymentDataPoint toDataPoint(ContentValues contentValues) {
        return new Transaction.PaymentDataPoint();
    }

    public List<Transaction.PaymentDataPoint> getPaymentDataPoints(Transaction transaction) {

        List<Transaction.PaymentDataPoint> values = get("transaction_id"+"="+transaction.getId());
        return values;
    }
    
    /**
     * Linear search returning the first point with the wanted data point id, or null when none
     * matches or the list is empty.
     */
    public static Transaction.PaymentDataPoint findDataPointFromListByDataPointId(List<Transaction.PaymentDataPoint> tlist, int desiredDPid ) {
        
        Transaction.PaymentDataPoint retval = null;
        for(Transaction.PaymentDataPoint tsdp : tlist) {
            if (tsdp.getDataPointId() == desiredDPid) {
                retval = tsdp;
                break;
            }
        }
        return retval;
    }
    
    /**
     * Builds a new list of the points with the given transaction id; tlist itself is left
     * unchanged.
     */
    public static List<Transaction.PaymentDataPoint> findAllPaymentDataPointsFromListByTransactionId(List<Transaction.PaymentDataPoint> tlist, int txId) {
        
        List<Transaction.PaymentDataPoint> curlist = new ArrayList<Transaction.PaymentDataPoint>();
        for(Transaction.PaymentDataPoint tsdp : tlist) {
            if (tsdp.transactionId == txId) {
                curlist.add(tsdp);
            }
        }
        
        return curlist;
    }
    
    public static void removeAllFromListByTransactionId(List<Transaction.PaymentDataPoint> tlist, int txId) {
        
        // Matches are gathered first and removed afterwards in one removeAll, because removing
        // from tlist inside the for-each can throw ConcurrentModificationException. This one,
        // unlike the finder above, changes the caller's list.
        List<Transaction.PaymentDataPoint> curlist = new ArrayList<Transaction.PaymentDataPoint>();
        for(Transaction.PaymentDataPoint tsdp : tlist) {
            if (tsdp.transactionId == txId) {
                curlist.add(tsdp);
            }
        }
        tlist.removeAll(curlist);
    }
    
    
    public void removeAll(Transaction transaction) {

        // A null id means nothing is deleted.
        if (transaction.getId() != null) {
            remove("transaction_id"+"="+transaction.getId());
        }
    }
    
}
