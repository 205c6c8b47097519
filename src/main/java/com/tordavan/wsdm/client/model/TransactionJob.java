/*
 * A persisted link between one transaction id and one job id; toString prints both ids separated
 * by a space, so transaction 12 with job 7 reads "12 7".
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

public class TransactionJob extends PersistentObject
{
	private long transactionId;
	private long jobId;

	public TransactionJob()
	{
	}

	public TransactionJob(long transactionId, long jobId)
	{
		this.transactionId = transactionId;
		this.jobId = jobId;
	}

	public long getTransactionId()
	{
		return transactionId;
	}

	public void setTransactionId(long transactionId)
	{
		this.transactionId = transactionId;
	}

	public long getJobId()
	{
		return jobId;
	}

	public void setJobId(long jobId)
	{
		this.jobId = jobId;
	}

	@Override
	public String toString()
	{
		return transactionId + " " + jobId;
	}
}
