package com.tordavan.wsdm.client.model;

import android.util.Log;

import com.tordavan.android.persist.PersistentObject;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.WorkOrderFragmentController;
import com.tordavan.wsdm.client.persist.DataPointPersister;
import com.tordavan.wsdm.client.persist.TransactionGroupPersister;
import com.tordavan.wsdm.client.persist.TransactionJobDataPointPersister;
import com.tordavan.wsdm.client.persist.TransactionPaymentDataPointPersister;
import com.tordavan.wsdm.client.persist.TransactionPersister;
import com.tordavan.wsdm.client.persist.TransactionServiceDataPointPersister;
import com.tordavan.wsdm.client.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the transactions of one shift session. When isGroupPricing is set, the first transaction
 * acts as the template for pricing and payment, and all members share one combined price.
 */
public class TransactionGroup extends PersistentObject{

	public int shiftSessionId;
	public Status status;
	public boolean isGroupPricing;
	public boolean isGroupPayout;
	public boolean isGroupRent;
	public boolean isComplete;
	public int payoutModelId;
	public List<Transaction> transactions = new ArrayList<Transaction>();
	
	/**
	 * Only in group pricing: copies the pricing model, payment type, DCCheckAuth flag, payment
	 * data points and override charge and reason from the first member onto the given transaction.
	 * An empty or null list returns without changes.
	 */
	public void apply(Transaction transaction, List<DataPoint> dataPoints
			,TransactionServiceDataPointPersister transactionServiceDataPointManager,
	TransactionJobDataPointPersister transactionJobDataPointManager,TransactionPaymentDataPointPersister transactionpaymentDataPointManager,List<? extends Transaction.DataPoint> allJobDataPoints){
		
		if(this.isGroupPricing()){
			if(transactions==null||transactions.size()<=0)
				return;
			Transaction transactionOrig = this.transactions.get(0);
			transaction.setPricingModel(transactionOrig.getPricingModel(), dataPoints
					,transactionServiceDataPointManager,transactionJobDataPointManager,allJobDataPoints);
			//Change for the group of transactions to have same payment type
			transaction.setPaymentType(transactionOrig.getPaymentType());
			if(transactionOrig.hasFlag(Transaction.Flag.DCCheckAuth)){
				transaction.setDCCheckAuth();
			}
			transactionpaymentDataPointManager.copy(transactionOrig, transaction);
			transaction.setOverrideCharge(transactionOrig.getOverrideCharge());
			transaction.setOverrideReason(transactionOrig.getOverrideReason());
		}
	}
	public void applyPaymentType(Transaction txInfo)
	{
		if(this.isGroupPricing()){
			WorkOrderFragmentController ctl = WorkOrderFragmentController.getInstance();
			List<Transaction.PaymentDataPoint> txInfoPaymentDPs = txInfo.getAllPaymentDataPointsFromThisTransaction(ShiftActivity.allTransactionPaymentDataPoints);
			
			for (Transaction tx : transactions){
				if (!(tx.getId()==null ? txInfo.getId()==null : tx.getId().equals(txInfo.getId())))
				{
				    tx.setPaymentType(txInfo.getPaymentType());   
				    if(ctl!=null)ctl.removePaymentDataPointsOfTransactionFromFullList(tx);
				    List<Transaction.PaymentDataPoint> copies = new ArrayList<Transaction.PaymentDataPoint>();
				    for(Transaction.PaymentDataPoint pdp : txInfoPaymentDPs){
				    	Transaction.PaymentDataPoint copy = new Transaction.PaymentDataPoint();
				    	copy.copy(pdp);
				    	copy.setTransactionId(tx.getId().intValue());
				    	copies.add(copy);
				    }
		            ctl.addPaymentDataPointsOfTransactionToFullList(copies);
		            tx.currentPaymentDataPoints = copies;
				}
			}
		}

	}
	
	/**
	 * For a transaction not added to another one, sets the combined price first: a non-zero
	 * override wins, then the charge, and prepaid gives 0. The price is set even when the
	 * transaction turns out to be a duplicate below.
	 */
	public void addTransaction(Transaction txInfo){
		if(txInfo.getAddedToTransactionId()==0)
		{
			if(txInfo.getOverrideCharge()!=0)
				txInfo.setCombinedPrice(txInfo.getOverrideCharge());
			else if(!txInfo.hasFlag(Transaction.Flag.Prepaid))
				txInfo.setCombinedPrice(txInfo.getCharge());
			else{
				txInfo.setCombinedPrice(0);
			}
				
		}
			// Duplicates are detected by id value, so a different object with the same id is not
			// added.
			for (Transaction ta : transactions)
			{
				long taid = ta.getId();
				long nid = txInfo.getId();
				
				if(taid==nid)
					return;
			}
			transactions.add(txInfo);
		
	}
	/**
	 * In group pricing a null pricing model leaves the transaction unpriced. Outside group pricing
	 * the transaction prices itself alone.
	 */
	public void updatePricing(boolean wasJobChanged, List<DataPoint> dataPoints,Transaction transaction) {
		if(this.isGroupPricing()){
		//get the pm of the given transaction
		PricingModel pm = transaction.getPricingModel();
		if(pm!=null){
			if(wasJobChanged && pm.getCompanyId()!=-1){
			}
			ApplyPricingModel(dataPoints, transaction, pm);
		}
		}
		else
			transaction.updatePricing(wasJobChanged, dataPoints);
	}
	/**
	 * In group pricing, prices the whole group once on the given transaction. Numeric job data
	 * points of all members are summed per data point id, while non-numeric, unknown or empty
	 * values are dropped. Jobs are keyed by id, so a job shared by several members is counted
	 * once. Every member then receives the given transaction's combined price.
	 */
	public void ApplyPricingModel(List<DataPoint> dataPoints, Transaction transaction,
			PricingModel pm) {
		if(this.isGroupPricing()){
			// Runs on every member before their add-on jobs are read below.
			for (Transaction tx : transactions)
				tx.loadAddonJobs();
			
			TransactionServiceDataPointPersister transactionServiceDataPointManager = WSDMClientActivity.getDatabase().getTransactionServiceDataPointManager();
			TransactionJobDataPointPersister transactionJobDataPointManager = WSDMClientActivity.getDatabase().getTransactionJobDataPointManager();
			DataPointPersister dataPointManager = WSDMClientActivity.getDatabase().getDataPointManager();

			List<Transaction.JobDataPoint> allJobDataPoints = transaction.getAllJobDataPoints();
			Map<Long, Job> allJobs = new HashMap<Long, Job>();
			
			Map<Long, Transaction.JobDataPoint> aggregated = new HashMap<Long, Transaction.JobDataPoint>();
			
			Job job = transaction.getJob();
			if(job!=null){
				Long lid = job.getId();
				allJobs.put(lid, job);
			}
			for (Job aoj : transaction.addonJobs)
			{
				Long lid = aoj.getId();
				allJobs.put(lid, aoj);
			}
			//Consolidate current transaction
			for (Transaction.JobDataPoint jdp : allJobDataPoints)
			{
				DataPoint dataPoint = dataPointManager.get(jdp.getDataPointId());
				String jdpValue = jdp.getValue();
				if(dataPoint!=null){
					Long dataPointId = dataPoint.getId();
					if(dataPoint.isNumeric()){
						if(aggregated.containsKey(dataPointId))
						{
							//add it to the existing aggregate
							Transaction.JobDataPoint agg = aggregated.get(dataPointId);
							String aggVal = agg.value;
							
							// An aggregate that is still empty takes the next non-empty value as
							// is. Otherwise, values for the same data point are summed with
							// Utils.addTwoNumericStrings, e.g. 2 on one transaction and 3 on
							// another give their sum.
							if(aggVal!=null && !aggVal.isEmpty()){
								//add , if it had a value
								if(jdpValue!=null && !jdpValue.isEmpty())
								{
									agg.value = Utils.addTwoNumericStrings(agg.value, jdpValue);
								}
							
							}
							else
							{
								//just assign the value, if exists
								if(jdpValue!=null && !jdpValue.isEmpty())
									agg.value = jdpValue;
							}
						}
						else
						{
							//jdp is not already in the aggregated , add it
							if(jdpValue!=null && !jdpValue.isEmpty())
							{
								Transaction.JobDataPoint agg = new Transaction.JobDataPoint();
								agg.value = jdpValue;
								agg.dataPointId = dataPoint.getId().intValue();
								aggregated.put(dataPointId, agg);
							}
							//else ignore this 
						}
					}//end of if dataPoint is numeric
				}//end of if dataPoint not null
			}//end of for each jdp in current transaction jobDataPoints
			for(Transaction tx : transactions){
				// Reference check: the given transaction's data points were already aggregated
				// above, so adding them again would double them.
				if(tx==transaction)
					continue;//this is the main transaction and its values are already added
				Job tjob = tx.getJob();
				if(tjob!=null){
					Long lid = tjob.getId();
					allJobs.put(lid, tjob);
				}
				// Other members use addonJobLinks and resolve ids against ShiftActivity.allJobs. Ids
				// that are not found are skipped.
				for (AddonJob aoj : tx.addonJobLinks)
				{
					int jobid = aoj.getAddedJobId();
					Long lid = new	Long(jobid);
					tjob = Job.getJobFromListById(ShiftActivity.allJobs, jobid);
					if(tjob!=null)
					{
						allJobs.put(lid, tjob);
					}
				}
			//add job data points

			for (Transaction.JobDataPoint jdp : tx.getAllJobDataPoints())
			{
				DataPoint dataPoint = dataPointManager.get(jdp.getDataPointId());
				String jdpValue = jdp.getValue();
				if(dataPoint!=null){
					Long dataPointId = dataPoint.getId();
					if(dataPoint.isNumeric()){
						if(aggregated.containsKey(dataPointId))
						{
							//add it to the existing aggregate
							Transaction.JobDataPoint agg = aggregated.get(dataPointId);
							String aggVal = agg.value;
							
							if(aggVal!=null && !aggVal.isEmpty()){
								//add , if it had a value
								if(jdpValue!=null && !jdpValue.isEmpty())
								{
									agg.value = Utils.addTwoNumericStrings(agg.value, jdpValue);
								}
							
							}
							else
							{
								//just assign the value, if exists
								if(jdpValue!=null && !jdpValue.isEmpty())
									agg.value = jdpValue;
							}
						}
						else
						{
							//jdp is not already in the aggregated , add it
							if(jdpValue!=null && !jdpValue.isEmpty())
							{
								Transaction.JobDataPoint agg = new Transaction.JobDataPoint();
								agg.value = jdpValue;
								 agg.dataPointId = dataPoint.getId().intValue();
								aggregated.put(dataPointId, agg);
							}
							//else ignore this 
						}
					}//end of if dataPoint is numeric
				}//end of if dataPoint not null
			}//end of for each jdp in this transaction's jobDataPoints
			
			}//end of for each other transaction

			List<Transaction.WorkCode> workCodes = new ArrayList<Transaction.WorkCode>();
			
			List<Job> tallJobs = new ArrayList<Job>(allJobs.values());
			
			// The price comes from the summed values and the distinct jobs; workCodes is filled as
			// output.
			int price = transaction.DeterminePriceAndWorkCodes(ShiftActivity.allDataPointsList,pm,tallJobs,aggregated,workCodes);
			
			transaction.forcePricing(pm, price,workCodes);
			
			//update combined price for the group
			if(transactions.size()>0){
			// In group pricing, updateCombinedPrice counts only the given transaction's own
			// charge.
			updateCombinedPrice(transaction.getId().intValue());
			
			for(Transaction txitem : transactions){
				txitem.forceCombinedPrice(transaction.getCombinedPrice());
			}
			}
			
		}
		else
			transaction.setPricingModel(dataPoints, pm);
				
		
	}

	

	/**
	 * The group is saved first so its id exists before being written into each transaction. The
	 * first failure stops the loop and returns false, and earlier saves are not undone. A complete
	 * group marks every member complete before it is saved.
	 */
	public boolean saveGroup(TransactionGroupPersister transactionGroupManager
			, TransactionPersister transactionManager)
	{
		boolean success = true;
		//Save the group
		try {
			if (!transactionGroupManager.save(this))
				throw new Exception("Unable to save Transaction group");
			
			//now update the transactions in this group and save them
			for (Transaction tx: this.getTransactions())
			{
				if(this.isComplete()) {
					tx.setComplete(true);
					if(this.isGroupPricing() && getTransactions().size()>0){
						
					}
				}
				long tgid = this.getId();
				// The group id is narrowed to int.
				tx.setTransactionGroupId((int) tgid);
				if(!transactionManager.save(tx))
					throw new Exception("Unable to save transaction");
			}//end of for each transaction
		} catch (Exception e) {
			Log.d(this.getClass().getSimpleName(),e.getMessage());
			e.printStackTrace();
			success = false;
		}
		
		return success;
		
	}
	/**
	 * Returns null for a null or empty list.
	 */
	public Transaction getFirstTransaction() {
		if(this.transactions!=null && this.transactions.size()>0){
			return this.transactions.get(0);
		}
		return null;
	}
	public int getShiftSessionId() {
		return shiftSessionId;
	}
	public void setShiftSessionId(int shiftSessionId) {
		this.shiftSessionId = shiftSessionId;
	}
	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public boolean isComplete() {
		return isComplete;
	}
	public void setComplete(boolean isComplete) {
		this.isComplete = isComplete;
	}
	public boolean isGroupPayout() {
		return isGroupPayout;
	}
	public void setGroupPayout(boolean isGroupPayout) {
		this.isGroupPayout = isGroupPayout;
	}
	public boolean isGroupPricing() {
		return isGroupPricing;
	}
	public void setGroupPricing(boolean isGroupPricing) {
		this.isGroupPricing = isGroupPricing;
	}
	public boolean isGroupRent() {
		return isGroupRent;
	}
	public void setGroupRent(boolean isGroupRent) {
		this.isGroupRent = isGroupRent;
	}

	public int getPayoutModelId() {
		return payoutModelId;
	}

	public void setPayoutModelId(int payoutModelId) {
		this.payoutModelId = payoutModelId;
	}
	
	public List<Transaction> getTransactions() {
		return transactions;
	}
	public void setTransactions(List<Transaction> transactions) {
		this.transactions = transactions;
	}
	
	//get price of the combination of the transaction and its addonJobs to replace charge in the transaction , when pricing is group mode
	
	
	private void updateCombinedPrice(int txId) {
		//get charge
		int cp = 0;
		int addToIndex = -1;
		
		//this price can be for multiple transactions in the same group
		//find all that are addedToTransaction 
		int index = 0;
		for (Transaction tx : transactions){
			if(tx.getAddedToTransactionId()==txId && !isGroupPricing())
			{
				//add the price to cp
				if(tx.getOverrideCharge()!=0)
					cp+=tx.getOverrideCharge();
				else if(!tx.hasFlag(Transaction.Flag.Prepaid)){
					cp+=tx.getCharge();
				}
				
			}
			else if(tx.getId().intValue()==txId)
			{
				addToIndex=index;
				//add charge to cp
				if(tx.getOverrideCharge()!=0)
					cp+=tx.getOverrideCharge();
				else if(!tx.hasFlag(Transaction.Flag.Prepaid)){
					cp+=tx.getCharge();
				}
			}
			index++;
		}
		
		// Nothing is stored when no member has id txId.
		if(addToIndex!=-1)
			transactions.get(addToIndex).setCombinedPrice(cp);
	}

	//returns the total price of the Transactions
	public int getTotalPrice() {
		int charge=0;
		int overrideCharge = 0;
		if(this.isGroupPricing()){
			if(transactions.size()>0){
				//only use the price from the 1st tx
				Transaction tx = transactions.get(0);
				overrideCharge = tx.getOverrideCharge();
				charge = tx.getCharge();
				if(overrideCharge!=0)
					charge = overrideCharge;
				else if(tx.hasFlag(Transaction.Flag.Prepaid))
					charge = 0;
			}
		}
		else
			for(Transaction tx : transactions){
				if(tx.getOverrideCharge()!=0)
					charge += tx.getOverrideCharge();
				else if(!tx.hasFlag(Transaction.Flag.Prepaid))
					charge += tx.getCharge();
				//do not add charge for prepaid transactions
			}
		return charge;
	}

	/**
	 * Recomputes the combined price per member; in group pricing each gets only its own charge.
	 */
	public void updateCombinedPrices() {
		for(Transaction tx : transactions){
			this.updateCombinedPrice(tx.getId().intValue());
		}
		
	}
	
	/**
	 * Filters the shared static list by shift session id. Returns an empty list when that list is
	 * null.
	 */
	public static List<TransactionGroup> getAllTransactionGroupsInShiftFromList(ShiftSession shift)
	{
		List<TransactionGroup> tgList = new ArrayList<TransactionGroup>();
		Long desiredShiftId = shift.getId();
		if(ShiftActivity.allTransactionGroupsList!=null){
		for(TransactionGroup tg : ShiftActivity.allTransactionGroupsList)
		if(tg.shiftSessionId==desiredShiftId.longValue()){
			tgList.add(tg);
		}
		}
		return tgList;
	}
	
	/**
	 * Matches by _id, with two null ids counting as equal, so an unsaved group is skipped if the
	 * list already holds one with a null id.
	 */
	public static void addToListIfNotExist(List<TransactionGroup> groupList,TransactionGroup desiredGroup)
	{
		Long desiredGroupId = desiredGroup._id;
		for(TransactionGroup tg : groupList){
			if(desiredGroupId==null ? tg._id==null : desiredGroupId.equals(tg._id))
				return;
		}
		//group isn't in the list, add it
		groupList.add(desiredGroup);
	}
	
	/**
	 * Adds to the group every transaction of ShiftActivity.allTransactionsList
	 * that belongs to it and isn't already in its list, and points each of them at this group.
	 * @param allTransactionsList not used
	 * @param tgt the group to fill
	 */
	public static void setAllTransactionsFromListForThisGroup(List<Transaction> allTransactionsList,TransactionGroup tgt)
	{
		long txgid = 0;
		if(tgt!=null){
			// Does nothing when tgt is null. The group id is narrowed through intValue before
			// comparison.
			txgid = tgt.getId().intValue();
			
			//now loop thru all transactions
		
			for(Transaction txinfo: ShiftActivity.allTransactionsList){
				long txgroupid = txinfo.getTransactionGroupId();
				if(txgroupid==txgid)
				{
					//found a matching transaction
					//add it to the list
					if(!tgt.transactions.contains(txinfo))
					tgt.transactions.add(txinfo);
					txinfo.setTransactionGroup(tgt);
					
				}
			}
		}
	}
	
}
