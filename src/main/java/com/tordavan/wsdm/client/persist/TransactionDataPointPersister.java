/*
 * Adds per-transaction lookups to a persister of transaction data points: all points of a
 * transaction, or the transaction's point for one given data point.
 */
package com.tordavan.wsdm.client.persist;

import com.tordavan.android.persist.IPersister;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.Transaction;

import java.util.List;

public interface TransactionDataPointPersister<T extends Transaction.DataPoint> extends IPersister<T> {
    public List<T> getTransactionDataPoints(Transaction transaction);
    public T getTransactionDataPoint(Transaction transaction, DataPoint dataPoint);
}
