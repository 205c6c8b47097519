/*
 * Runs the work-order editing flow of a shift. It shows a list of transactions, a
 * transaction-group view, and a tabbed editor with service, shipment, job, work and pricing steps.
 * The fragments call back into this controller. It keeps the open transaction, its group, and the
 * data point mappings and values in shared fields, saves them through the Database managers, and
 * swaps each fragment into one container. Changing tabs saves the current editor first and
 * reprices after shipment or job edits; every tab except service needs a chosen service. Finishing
 * links the transaction to its group, saves, may live-sync, then asks about completion and
 * printing.
 */
package com.tordavan.wsdm.client;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.tordavan.android.ui.Dialogs;
import com.tordavan.wsdm.client.model.AddonJob;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.DataPointMapping;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.FakeDataPoint;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.JobDataPoint;
import com.tordavan.wsdm.client.model.PricingModel;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.model.Timecard;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionException;
import com.tordavan.wsdm.client.model.TransactionGroup;
import com.tordavan.wsdm.client.model.TransactionJob;
import com.tordavan.wsdm.client.net.Webservice;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.persist.TransactionJobPersister;
import com.tordavan.wsdm.client.util.MyDialogs;
import com.tordavan.wsdm.client.view.TransactionGroupFragment;
import com.tordavan.wsdm.client.view.WorkOrderDataPointFragment;
import com.tordavan.wsdm.client.view.WorkOrderEditor;
import com.tordavan.wsdm.client.view.WorkOrderJobFragment;
import com.tordavan.wsdm.client.view.WorkOrderListFragment;
import com.tordavan.wsdm.client.view.WorkOrderPricingFragment;
import com.tordavan.wsdm.client.view.WorkOrderServiceFragment;
import com.tordavan.wsdm.client.view.WorkOrderShipmentFragment;
import com.tordavan.wsdm.client.view.WorkOrderWorkFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One controller serves as the listener for seven fragments: the list, the group view and the five
 * editor tabs. The constructor publishes it through the static instance field.
 */
public class WorkOrderFragmentController implements WorkOrderListFragment.WorkOrderFragmentListener, 
	WorkOrderServiceFragment.WorkOrderServiceFragmentListener, WorkOrderShipmentFragment.WorkOrderShipmentFragmentListener, 
	WorkOrderJobFragment.WorkOrderJobFragmentListener, WorkOrderWorkFragment.WorkOrderWorkFragmentListener, 
	TransactionGroupFragment.WorkOrderTransactionGroupFragmentListener, WorkOrderPricingFragment.WorkOrderPricingFragmentListener 
{
	/**
	 * These indexes must match the order of the tabs in the TabLayout, because showFragmentForTab
	 * switches on tab.getPosition() against them.
	 */
	private static final int TAB_INDEX_SERVICE = 0;
	private static final int TAB_INDEX_SHIPMENT = 1;
	private static final int TAB_INDEX_JOB = 2;
	private static final int TAB_INDEX_WORK = 3;
	private static final int TAB_INDEX_PRICING = 4;
	private ShiftActivity activity;
	private Database db;
	private int fragmentContainerViewId;
	private TabLayout tabs;

	/**
	 * The editor fragment on screen. It is null while the list or group view is shown, so a tab
	 * change then shows the next tab without saving any editor state.
	 */
	private WorkOrderEditor editingFragment;
	/**
	 * Written only by validateWorkOrder. CheckIfCanSetComplete reads it to decide whether to offer
	 * marking the transaction complete.
	 */
	private boolean transactionCanBeMarkedComplete;
	/**
	 * Tag of the editor left on the last tab change made through saveStateAndShowFragment.
	 * showFragmentForTab reads it to copy values between shipment and job data points. It starts
	 * as "" so the equals checks never see null.
	 */
	private String lastTagName = "";
	/**
	 * Tag of the fragment last built by showFragmentForTab. It is reset to "" first, so a tab
	 * change blocked for lack of a service leaves it empty.
	 */
	private String currentTagName = "";

	public List<Transaction> addedScheduledTransactions;

	// Data for editing lists:
	public TransactionGroup openTransactionGroup;

	/**
	 * The transaction every editor tab reads and writes. It is created in
	 * onWorkOrderServiceSelected or taken from the group in onTransactionGroupWorkOrderSelected.
	 */
	public Transaction openTransaction;
	/**
	 * Passed to the group's updatePricing when the user leaves the shipment or job tab. Both entry
	 * points set it to openTransaction.
	 */
	private Transaction pricedTransaction;
	/**
	 * Maps each primary job of the service to its mappings, keyed in ascending job id order by
	 * sortByJobId. Jobs with no mappings and no addons are absent.
	 */
	private Map<Job, List<DataPointMapping>> jobDataPointMappings;
	private List<DataPointMapping> serviceDataPointMappings;
	/**
	 * Each laborer of the open transaction paired with its Employee record. getLaborerMap rebuilds
	 * it and onSaveWorkOrderWork updates it.
	 */
	private Map<Transaction.Laborer, Employee> laborers;
	/**
	 * Required mappings that still have no value. onRequiredDataPointValueChanged moves entries
	 * between this list and the matching added list.
	 */
	private List<DataPointMapping> missingRequiredServiceDataPoints;
	private List<DataPointMapping> missingRequiredJobDataPoints;
	public List<Transaction.ServiceDataPoint> serviceDataPoints;
	public List<Transaction.JobDataPoint> jobDataPoints;

	public List<DataPoint> dataPoints;
	public List<Transaction.PaymentDataPoint> paymentDataPoints;
	public List<Transaction.ReceiptDataPoint> receiptDataPoints;

	private Job initialJob;

	/**
	 * Cache of every job data point row, loaded from the database on first use and kept for the
	 * controller's lifetime.
	 */
	private List<JobDataPoint> legalJobDataPointList;
	// As these are added, remove from the missing required data points lists:
	private List<DataPointMapping> addedRequiredJobDataPoints;
	private List<DataPointMapping> addedRequiredServiceDataPoints;

	/**
	 * Groups of the current shift, recomputed by each showList call.
	 */
	private List<TransactionGroup> currentTransactionGroups;
	/**
	 * Records which screen opened the service step. onCancelWorkOrderServiceRequest returns to the
	 * group view only when this is WORKORDER_SERVICE_TRANSGROUP_LIST_SOURCE; onAddWorkOrder resets
	 * it to the list source.
	 */
	public int workorderServiceProgenitor = WORKORDER_SERVICE_WORKORDER_LIST_SOURCE;
	public static final int WORKORDER_SERVICE_WORKORDER_LIST_SOURCE = 0;
	public static final int WORKORDER_SERVICE_TRANSGROUP_LIST_SOURCE = 1;

	public ProgressBar pgsBar; 
	public static int nop;


	/**
	 * Set to the most recently constructed controller. getInstance returns null until a controller
	 * has been built.
	 */
	public static WorkOrderFragmentController instance;
	public static WorkOrderFragmentController getInstance()
	{
		return instance; 
	}
	/**
	 * These data points are passed to forceUpdateWorkCodes, to group repricing, to the group's
	 * apply step and to the pricing fragment.
	 */
	public void setDataPointList(List<DataPoint> datapointList)
	{
		this.dataPoints = datapointList;
	}
	/**
	 * Finds the progress bar and the tab strip in the activity's layout. The tabs start hidden,
	 * and their visibility is the mode flag that saveStateAndShowFragment reads.
	 */
	public WorkOrderFragmentController(ShiftActivity activity, Database db, int workorderTabsId, int fragmentContainerViewId) {
		this.activity = activity;
		this.db = db;
		pgsBar = (ProgressBar)activity.findViewById(R.id.pBar);
		this.fragmentContainerViewId = fragmentContainerViewId;
		instance = this;
		tabs = (TabLayout) activity.findViewById(workorderTabsId);
		// Only a new selection acts. Reselecting the current tab does nothing, so it does not
		// rebuild the editor.
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				saveStateAndShowFragment(tab);
			}

			@Override public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		tabs.setVisibility(View.GONE);

		addedRequiredJobDataPoints = new ArrayList<DataPointMapping>();
		addedRequiredServiceDataPoints = new ArrayList<DataPointMapping>();
	}

	/**
	 * Hides the soft keyboard for the view that has focus. It does nothing when no view has focus.
	 */
	public void closeKeyboard()
	{
		View view = this.activity.getCurrentFocus();
		if( view != null )
		{
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Cancel returns to the list without calling saveState, so unsaved edits on the shipment tab
	 * are not written.
	 */
	@Override public void onCancelWorkOrderShipment() {
		closeKeyboard();
		showTabs(false);
		showList();
	}

	/**
	 * Saves the shipment editor and moves to the job tab directly, without going through
	 * saveStateAndShowFragment.
	 */
	@Override public void onNextWorkOrderShipment() {
		closeKeyboard();
		if (editingFragment != null) {
			editingFragment.saveState();
		}
		showFragmentForTab(tabs.getTabAt(TAB_INDEX_JOB));
	}

	/**
	 * Saves the current editor before finishing, so finishWorkOrder sees the latest shipment
	 * values.
	 */
	@Override public void onDoneWorkOrderShipment() {
		closeKeyboard();
		if (editingFragment != null) {
			editingFragment.saveState();
		}
		finishWorkOrder();
	}

	@Override public void onCancelWorkOrderJob() {
		closeKeyboard();
		showTabs(false);
		showList();
	}

	/**
	 * Saves the job editor, then opens the work tab.
	 */
	@Override public void onNextWorkOrderJob() {
		closeKeyboard();
		if (editingFragment != null) {
			editingFragment.saveState();
		}
		showFragmentForTab(tabs.getTabAt(TAB_INDEX_WORK));
	}

	@Override public void onDoneWorkOrderJob() {
		closeKeyboard();
		if (editingFragment != null) {
			editingFragment.saveState();
		}
		finishWorkOrder();
	}

	@Override public void onCancelWorkOrderWork() {
		closeKeyboard();
		showTabs(false);
		showList();
	}

	/**
	 * Saves the work editor, then opens the pricing tab, the last step.
	 */
	@Override public void onNextWorkOrderWork() {
		closeKeyboard();
		if (editingFragment != null) {
			editingFragment.saveState();
		}
		showFragmentForTab(tabs.getTabAt(TAB_INDEX_PRICING));
	}

	@Override public void onDoneWorkOrderWork() {
		closeKeyboard();
		if (editingFragment != null) {
			editingFragment.saveState();
		}
		finishWorkOrder();
	}

	@Override public void onCancelWorkOrderPricing() {
		closeKeyboard();
		showTabs(false);
		showList();
	}

	@Override public void onDoneWorkOrderPricing() {
		closeKeyboard();
		if (editingFragment != null) {
			editingFragment.saveState();
		}
		finishWorkOrder();
	}

	/**
	 * Hiding the tabs also lets the activity decide whether ending the shift is available. Showing
	 * them hides the end-shift menu item while an editor is open.
	 */
	public void showTabs(boolean showTabs) {
		if (!showTabs)
		{
			tabs.setVisibility(View.GONE);
			this.activity.isEndShiftAvailable();
		}
		else {
			tabs.setVisibility(View.VISIBLE);
			activity.endshiftitem.setVisible(false);
		}
	}

	/**
	 * Re-runs the save-and-show path for the selected tab. When the tabs are hidden, that path
	 * rebuilds the list instead.
	 */
	public void refresh() {
		saveStateAndShowFragment(tabs.getTabAt(tabs.getSelectedTabPosition()));
	}

	/**
	 * Hides the TabLayout's child view at index 0; onTurnOnServiceTab makes it visible again.
	 */
	@Override public void onTurnOffServiceTab() {
		View tview = tabs.getChildAt(0);
		tview.setVisibility(View.GONE);
	}

	@Override public void onTurnOnServiceTab() {
		View tview = tabs.getChildAt(0);
		tview.setVisibility(View.VISIBLE);
	}

	public ShiftSession getShiftSession() {
		return activity.getShift() ;
	}

	public DistributionCenter getDistributionCenter() {

		return ShiftActivity.getDistributionCenter();
	}

	/**
	 * Rebuilds the list of work orders for the current shift from the shared static lists, and
	 * drops transactions with internal status 0 from the shared list. For example, with current
	 * groups {5, 7}, a status-2 transaction in group 7 is listed. A status-0 transaction is
	 * removed. A transaction in group 0 stays in the shared list but is not shown.
	 */
	public void showList() {
		editingFragment = null;

		pgsBar.setVisibility(View.VISIBLE);
		ShiftActivity.allTransactionsList.size();
		ShiftActivity.allTransactionGroupsList.size();
		ShiftSession currentShift = activity.getShift();
		currentTransactionGroups = db.getTransactionGroupManager().findAllGroupsInListFromThisShift(currentShift, ShiftActivity.allTransactionGroupsList);

		List<Transaction> tlist = new ArrayList<Transaction>();
		// Removals are collected and applied after the loop, because removing during the for-each
		// over the same list would throw ConcurrentModificationException.
		List<Transaction> toBeRemovedList = new ArrayList<Transaction>();
		for (Transaction ta : ShiftActivity.allTransactionsList) {
			if (ta.getInternalStatus() == 0) {
				toBeRemovedList.add(ta);
			}
			else {
				// An actual transaction. 
				if (ta.getTransactionGroupId() > 0) {

					for (TransactionGroup tg : currentTransactionGroups) {
						if (ta.getTransactionGroupId() == tg.getId()) {
							tlist.add(ta);
						}
					}
				}
			}
		} // end for
		// Now we have the list of active Transactions for the current shift.
		ShiftActivity.allTransactionsList.removeAll(toBeRemovedList);

		showFragment(WorkOrderListFragment.newInstance(this, tlist), activity.getString(R.string.work_order_list_title));
		pgsBar.setVisibility(ProgressBar.GONE);
	  }

	/**
	 * Unlike onWorkOrderSelected, reads the shift's transactions and the transactional services
	 * from the database rather than from the shared lists.
	 */
	public void showTransactionGroupLost(Transaction t) {
		editingFragment = null;
		showFragment(
				TransactionGroupFragment.newInstance(this, db.getTransactionManager().getTransactions(activity.getShift()), db.getServiceManager().getServices(Service.Type.Transactional)),
				activity.getString(R.string.work_order_list_title));
	}

	@Override public void onTransactionGroupCancel() {
		// this is a cancel, so just go back to the list.
		showTabs(false);
		showList();
	}

	/**
	 * Saves the open group if there is one, then returns to the list.
	 */
	@Override public void onTransactionGroupDone() {
		if (openTransactionGroup != null) {
			db.getTransactionGroupManager().save(openTransactionGroup);
		}
		nop = 3;
		showList();
	}

	/**
	 * When the service step was opened from a group view, returns there through
	 * onWorkOrderSelected using the group's first transaction. That method finds the group through
	 * a transaction, so an empty group falls back to the list.
	 */
	@Override public void onCancelWorkOrderServiceRequest() {
		nop = 3;
		if ((workorderServiceProgenitor == WORKORDER_SERVICE_TRANSGROUP_LIST_SOURCE) && (this.openTransactionGroup != null)) {
			// Go back to the transaction group this came from, if it has a transaction.
			Transaction transaction = this.openTransactionGroup.getFirstTransaction();
			if (transaction != null) {
				showTabs(false);
				onWorkOrderSelected(transaction);
			}
			else {
				showTabs(false);
				showList();
			}


		}
		else {
			showTabs(false);
			showList();
		}
	}

	/**
	 * The group is saved first. onWorkOrderServiceSelected leaves openTransactionGroup as it is,
	 * so the new transaction is built in this group.
	 */
	@Override public void onAddTransactionGroupWorkOrder(Service service, TransactionGroup transactionGroup) {
		// Data: "service" is to be added to this transaction group.
		openTransactionGroup = transactionGroup;
		db.getTransactionGroupManager().save(openTransactionGroup);

		onWorkOrderServiceSelected(service);
	}

	/**
	 * Opens an existing transaction for editing. It loads the mappings, laborers and stored data
	 * point values, rebuilds both missing-required lists, then jumps to the shipment tab with the
	 * tabs shown.
	 */
	@Override public void onTransactionGroupWorkOrderSelected(Transaction workOrder) {

		getLegalJobDataPointList();
		openTransactionGroup = workOrder.getTransactionGroup();
		openTransactionGroup.addTransaction(workOrder);

		openTransaction = workOrder;
		// Repricing on a later tab change uses this transaction.
		pricedTransaction = openTransaction;
		/* Sets the supervisor of the current transaction */
		openTransaction.setSupervisor(activity.getShift().getSupervisor());
		openTransaction.setSupervisorId(activity.getShift().getSupervisorId());

		serviceDataPointMappings = getServiceDataPointMappings(openTransaction);
		jobDataPointMappings = getJobDataPointMappings(openTransaction);

		openTransaction.jobDataPointMappings = jobDataPointMappings;

		laborers = getLaborerMap();

		/* Gets the job data points already specified for the current transaction and job */
		jobDataPoints = db.getTransactionJobDataPointManager().getJobDataPoints(openTransaction, openTransaction.getJob());
		/* Gets the service data points already specified for the current transaction */
		serviceDataPoints = db.getTransactionServiceDataPointManager().getServiceDataPoints(openTransaction);
		/* Builds a list of required service & job data points */
		setMissingRequiredServiceDataPoints(serviceDataPointMappings);


		// This call only allocates the list when it is null, so an existing list keeps its entries
		// until the job loop below adds more.
		setMissingRequiredJobDataPoints(jobDataPointMappings);

		/*
		 * Required service data points that already have a value are no longer missing.
		 */
		for (DataPointMapping k : serviceDataPointMappings) {
			DataPoint disclaimed = k.getDataPoint();
			for (int j=0; j<serviceDataPoints.size(); j++) {
				Transaction.ServiceDataPoint sdp = serviceDataPoints.get(j);
				long sdpid = sdp.getDataPointId();
				long ddpid = disclaimed.getId();
				if (ddpid == sdpid) {
					String sdpvalue = sdp.getValue();
					// A stored value that is null or empty does not count as given, so that
					// mapping stays missing.
					if(sdpvalue != null){
						if (sdpvalue.length() > 0){
						missingRequiredServiceDataPoints.remove(k);
						break;
						}
					}
				}
			}
		}  // end for.





		Job otjob = openTransaction.getJob();
		long otjobid = otjob.getId();
		// Only the entry whose job id equals the transaction's job id is scanned. A mapping is
		// added to the missing list only when a stored value exists for its data point and is null
		// or empty. Mappings with no stored row, or with a value, are not added, and the required
		// flag is not checked here.
		for (Map.Entry<Job, List<DataPointMapping>> mpe : jobDataPointMappings.entrySet()) {
			Job tjob = mpe.getKey();
			List<DataPointMapping> dpmList = mpe.getValue();
			long tjobid = tjob.getId();
			if (otjobid == tjobid) {
				nop = 3;
				for (DataPointMapping k : dpmList) {
					DataPoint disclaimed = k.getDataPoint();
					for (int j=0; j<jobDataPoints.size(); j++) {
						Transaction.JobDataPoint jdp = jobDataPoints.get(j);
						long jdpid = jdp.getDataPointId();
						long ddpid = disclaimed.getId();
						if (ddpid == jdpid) {
							String jdpvalue = jdp.getValue();
							if (jdpvalue == null || (jdpvalue.length() == 0)) {
								missingRequiredJobDataPoints.add(k);
							break;
							}
						}
					}
				}
			}
		}  // end for.

		// Go right to shipment tab.
		showFragmentForTab(tabs.getTabAt(TAB_INDEX_SHIPMENT));

		showTabs(true);
	}

	@Override public void onScheduleListRequested() {
		activity.loadScheduleFragment();
	}

	/**
	 * Starts a new work order in a fresh, empty group and opens the service tab. The progress bar
	 * shown here is hidden again by showList.
	 */
	@Override public void onAddWorkOrder() {
		pgsBar.setVisibility(View.VISIBLE);
		openTransactionGroup = new TransactionGroup();
		workorderServiceProgenitor = WORKORDER_SERVICE_WORKORDER_LIST_SOURCE;
		showTabs(true);
		showFragmentForTab(tabs.getTabAt(TAB_INDEX_SERVICE));
	}


	/**
	 * Loads this group's transactions from the shared list into the group, then shows the group
	 * view. A transaction is then opened for editing through onTransactionGroupWorkOrderSelected.
	 */
	@Override public void onWorkOrderSelected(Transaction workOrder) {
		// Display all the work orders of this transaction group,
		// one is then picked up with onTransactionGroupWorkOrderSelected
		getLegalJobDataPointList();
		openTransactionGroup = workOrder.getTransactionGroup();
		TransactionGroup.setAllTransactionsFromListForThisGroup(ShiftActivity.allTransactionsList, openTransactionGroup);
		List<Transaction> trlist  = openTransactionGroup.getTransactions();
		List<Service> trsvc = ShiftActivity.allTransactionalServices;
		TransactionGroupFragment trangroupFragment = TransactionGroupFragment.newInstance(this, trlist, trsvc);
		showFragment(trangroupFragment, activity.getString(R.string.work_order_transaction_group_title));
	}

	/**
	 * Creates a blank transaction at 100 percent complete, with empty laborer and data point
	 * collections, and adds it to the shared list. Setting the service, saving and loading
	 * mappings run in ActivityResultBackgroundTask, whose completion opens the shipment tab.
	 */
	@Override public void onWorkOrderServiceSelected(Service service) {
		pgsBar.setVisibility(View.VISIBLE);
		getLegalJobDataPointList();
		openTransaction = new Transaction();
		/* Sets the supervisor of the current transaction */
		openTransaction.setSupervisor(activity.getShift().getSupervisor());
		openTransaction.setSupervisorId(activity.getShift().getSupervisorId());
		openTransaction.setNewPercentComplete(100);
		laborers = new HashMap<>();
		serviceDataPoints = new ArrayList<>();
		jobDataPoints = new ArrayList<>();
		missingRequiredServiceDataPoints = new ArrayList<>();
		missingRequiredJobDataPoints = new ArrayList<>();

		ShiftActivity.allTransactionsList.add(openTransaction);
		new ActivityResultBackgroundTask(this).execute(service);
	}

	/**
	 * Loads the job data point table only once, so rows added to the database later are not seen
	 * by isLegalJobDataPoint.
	 */
	private void getLegalJobDataPointList()
	{
		if (legalJobDataPointList == null) {
			legalJobDataPointList = db.getJobDataPointManager().getAll();
		}
	}
	/**
	 * True when some cached row has the given job id and a data point id equal to dp's value table
	 * id, not dp's own id. For example, a row (job 4, data point 12) with currentJobId 4 and a
	 * value table id of 12 gives true. The scan does not stop at the first match, but the result
	 * is the same.
	 */
	private boolean isLegalJobDataPoint(int currentJobId, DataPoint dp)
	{
		getLegalJobDataPointList();
		boolean found  = false;
		for (JobDataPoint  ljdp : legalJobDataPointList) {
			int ljdpid = ljdp.getDataPointId();
			int valueTableId = dp.getValueTableId();
			int ljdpjobid = ljdp.getJobId();
			if ((ljdpjobid == currentJobId) && (ljdpid == valueTableId)) {
				found  = true;
			}
		}
		return found;
	}
	/**
	 * Builds the service's mappings from the shared static lists, filters them through the
	 * transaction's conditions, and sorts them by their natural order. It stores the result on the
	 * transaction as well as returning it.
	 */
	public List<DataPointMapping> getServiceDataPointMappings(Transaction txInfo) {
		List<DataPointMapping> result = new ArrayList<DataPointMapping>();
		List<DataPointMapping> dataPointMappingsOther =
				DataPointMapping.getServiceMappings(txInfo.getService(), ShiftActivity.allDataPointsList, ShiftActivity.allServiceDataPointsList);
		List<DataPointMapping> dataPointMappings =
				txInfo.filterDataPoints(dataPointMappingsOther, db.getTransactionServiceDataPointManager(), db.getServiceDataPointConditionManager());
		Collections.sort(dataPointMappings);
		txInfo.serviceDataPointMappings = dataPointMappings;
		return dataPointMappings;
	}

	/**
	 * For each primary job of the service, combines the filtered, sorted job mappings with addon
	 * entries. Each addon adds a FakeDataPoint mapping for an existing secondary job, and puts its
	 * own data point (id > 0) at the front of the addon part, with the conditions whose map id
	 * equals the addon id. For addons A and B that both have both parts, the list is [sorted
	 * mappings…, dpB, dpA, fakeA, fakeB].
	 */
	public Map<Job, List<DataPointMapping>> getJobDataPointMappings(Transaction txInfo) {
		Map<Job, List<DataPointMapping>> result = new HashMap<Job, List<DataPointMapping>>();
		// clear before load of adds and deletes.
		if (jobDataPointMappings == null) {
			jobDataPointMappings = new HashMap<Job, List<DataPointMapping>>();
		}
		else {
			// Clearing empties the map object that the previous call returned. Callers had stored
			// that same object in this field and on the previous transaction.
			jobDataPointMappings.clear();
		}
		List<Job> jobs = db.getServiceJobMappingManager().getPrimaryJobs(txInfo.getService());
		// initialJob becomes the first primary job in the order the manager returns them, even
		// when that job ends up absent from the map.
		initialJob = null;

		for (Job job : jobs) {
			List<DataPointMapping> dataPoints =
					txInfo.filterDataPoints(DataPointMapping.getMappings(job, db.getDataPointManager(), db.getJobDataPointManager(), db.getJobDataPointConditionManager()),
							db.getTransactionJobDataPointManager(),
							db.getJobDataPointConditionManager());
			List<AddonJob> addonJobs = db.getAddonJobManager().getAddonJobs(job.getId());
			List<DataPointMapping> fakeDataPoints =  new  ArrayList<DataPointMapping>();
			if (addonJobs != null && !addonJobs.isEmpty()) {
				for (AddonJob addon:addonJobs)
				{
					Job secondaryJob = db.getJobManager().get(addon.getAddedJobId());
					if(secondaryJob != null) {
						// Create Addons

						FakeDataPoint fakeDataPoint = new FakeDataPoint(addon, secondaryJob);
						DataPointMapping mapping = new DataPointMapping();
						mapping.setDataPoint(fakeDataPoint);
						fakeDataPoints.add(mapping);
					}
					if (addon.getDataPointId() > 0) {
						 DataPointMapping mapping = new DataPointMapping();
						 mapping.setDataPoint(db.getDataPointManager().get(addon.getDataPointId()));
						 List<DataPointMapping.Condition> conds = new ArrayList<DataPointMapping.Condition>();
						 for (DataPointMapping.Condition condition : db.getJobDataPointConditionManager().getConditions()) {
							if(condition.getDataPointMapId() == addon.getId()) {
							conds.add(condition);
						}
							}
						 mapping.setConditions(conds);
						 fakeDataPoints.add(0,mapping);
					}

				}
			}
			if(dataPoints != null && dataPoints.size() > 0) {
				Collections.sort(dataPoints);
				if(fakeDataPoints.size() > 0) {
					fakeDataPoints.addAll(0, dataPoints);
					result.put(job, fakeDataPoints);
				}
				else {
					result.put(job, dataPoints);
				}

			}
			else
			{
				if(fakeDataPoints.size() > 0) {
					result.put(job,fakeDataPoints);
				}
			}
			if (initialJob == null) {
				initialJob = job;
			}
		}
		// The result is stored on the transaction and returned. Callers also assign it back to the
		// field, which replaces the map cleared above.
		txInfo.jobDataPointMappings = sortByJobId(result);
		return txInfo.jobDataPointMappings;
	}
	/**
	 * Copies the entries into a LinkedHashMap in ascending job id order, so iteration follows ids.
	 * For example, job ids 12, 3, 7 come out as 3, 7, 12. Long.compareTo is used rather than
	 * subtraction, which could overflow.
	 */
	private LinkedHashMap sortByJobId(Map<Job,List<DataPointMapping>> result){
		Comparator<Map.Entry<Job,List<DataPointMapping>>> byJobId = new Comparator<Map.Entry<Job,List<DataPointMapping>>>()
		{
		@Override
		public int compare(Map.Entry<Job,List<DataPointMapping>> e1, Map.Entry<Job,List<DataPointMapping>> e2)
		{
			Long v1 = e1.getKey().getId();
			Long v2 = e2.getKey().getId();
			return v1.compareTo(v2);
		}
		};

		List<Map.Entry<Job,List<DataPointMapping>>> listOfEntries = new ArrayList<Map.Entry<Job,List<DataPointMapping>>>(result.entrySet());
		Collections.sort(listOfEntries, byJobId);
		LinkedHashMap<Job,List<DataPointMapping>> sortedByJobId = new LinkedHashMap<Job,List<DataPointMapping>>(listOfEntries.size());

		for(Map.Entry<Job,List<DataPointMapping>> entry : listOfEntries)
		{
			sortedByJobId.put(entry.getKey(), entry.getValue());
		}

		return sortedByJobId;

	}



	/**
	 * Needs openTransaction to be set. It stores the laborer rows on the transaction and pairs
	 * each one with the Employee looked up by its employee id.
	 */
	private Map<Transaction.Laborer, Employee> getLaborerMap() {
		laborers = new HashMap<Transaction.Laborer, Employee>();
		List<Transaction.Laborer> transactionLaborers = db.getTransactionLaborerManager().getLaborers(openTransaction);
		openTransaction.laborers = transactionLaborers;
		for (Transaction.Laborer l : transactionLaborers) {
			laborers.put(l, db.getEmployeeManager().get(l.getEmployeeId()));
		}
		return laborers;
	}

	/**
	 * Replaces the list on each call with every mapping marked required. The loaders then drop the
	 * ones that already have values.
	 */
	private void setMissingRequiredServiceDataPoints(List<DataPointMapping> serviceDataPointMappings) {
		missingRequiredServiceDataPoints = new ArrayList<DataPointMapping>();
		for (DataPointMapping mapping : serviceDataPointMappings) {
			if (mapping.isRequired()) {
				missingRequiredServiceDataPoints.add(mapping);
			}
		}
	}

	private void setMissingRequiredJobDataPoints(Map<Job, List<DataPointMapping>> jobDataPointMappings) {
		if (missingRequiredJobDataPoints == null) {
			missingRequiredJobDataPoints = new ArrayList<DataPointMapping>();
		}
	}

	/**
	 * Skipped for a completed transaction or an empty list. Each value updates the in-memory
	 * ServiceDataPoint with the same data point id, or a new one that is then appended. The
	 * database transaction commits with success, which ignores the result of saving the
	 * transaction row. The shared static list for this transaction is then replaced with
	 * serviceDataPoints.
	 */
	@Override public void onSaveServiceDataPoints(List<WorkOrderDataPointFragment.DataPointValue> dataPointValues) {
		if (!openTransaction.isComplete() && dataPointValues != null && dataPointValues.size() > 0) {

			db.startTransaction();

			boolean success = true;
			for (WorkOrderDataPointFragment.DataPointValue dataPointValue : dataPointValues) {
				boolean isNew = true;
				Transaction.ServiceDataPoint dataPoint = new Transaction.ServiceDataPoint();
				for (Transaction.ServiceDataPoint dp : serviceDataPoints) {
					if (dp.getDataPointId() == dataPointValue.getDataPoint().getId().intValue()) {
						dataPoint = dp;
						isNew = false;
						break;
					}
				}
				if (!(setDataPointAttributes(dataPointValue, dataPoint) && db.getTransactionServiceDataPointManager().save(dataPoint, false))) {
					success = false;
				}
				if (isNew) {
					serviceDataPoints.add(dataPoint);
				}
			}

			db.getTransactionManager().save(openTransaction);

			db.endTransaction(success);
			removeServiceDataPointsOfTransactionFromFullList(openTransaction);
			addServiceDataPointsOfTransacitonToFullList(serviceDataPoints);
			openTransaction.currentServiceDataPoints = serviceDataPoints;
		}
	}

	/**
	 * Clears this transaction's entries from the shared payment list even when the new list is
	 * empty. Only the transaction row is written to the database here; the payment points go to
	 * the shared list and to the transaction object.
	 */
	@Override public void onSavePaymentDataPoints(List<Transaction.PaymentDataPoint> dataPoints) {
		if (!openTransaction.isComplete()) {
			removePaymentDataPointsOfTransactionFromFullList(openTransaction);
			if (dataPoints != null && dataPoints.size() > 0) {
				paymentDataPoints = dataPoints;
				db.startTransaction();
				db.getTransactionManager().save(openTransaction);
				db.endTransaction(true);
				addPaymentDataPointsOfTransactionToFullList(paymentDataPoints);
				openTransaction.currentPaymentDataPoints = paymentDataPoints;
			}
		}
	}

	/**
	 * Rebuilds the missing-required job list from the selected job's mappings, leaving out addon
	 * FakeDataPoint entries. It validates and then stores the job on the transaction.
	 */
	@Override public void onJobSelected(Job job) {
		missingRequiredJobDataPoints.clear();
		for (DataPointMapping mapping : jobDataPointMappings.get(job)) {
			if ((!(mapping.getDataPoint() instanceof  FakeDataPoint)) && mapping.isRequired()) {
				missingRequiredJobDataPoints.add(mapping);
			}
		}
		validateWorkOrder();
		saveJob(job);
	}

	/**
	 * Matches on the transactionId field, then removes the matches after the loop so the list is
	 * not changed while it is iterated.
	 */
	public void removeServiceDataPointsOfTransactionFromFullList(Transaction t) {
		Long tdpId = t.getId();
		List<Transaction.ServiceDataPoint> foundList = new ArrayList<Transaction.ServiceDataPoint>();
		for (Transaction.ServiceDataPoint sdp : ShiftActivity.allTransactionServiceDataPoints) {
			if (sdp.transactionId == tdpId.longValue()) {
				foundList.add(sdp);
			}
		}
		ShiftActivity.allTransactionServiceDataPoints.removeAll(foundList);
	}

	public void addServiceDataPointsOfTransacitonToFullList(List<Transaction.ServiceDataPoint> listToAdd) {
		for (Transaction.ServiceDataPoint sdp : listToAdd) {
			ShiftActivity.allTransactionServiceDataPoints.add(sdp);
		}
	}

	public void removePaymentDataPointsOfTransactionFromFullList(Transaction t) {
		Long tdpId = t.getId();
		List<Transaction.PaymentDataPoint> foundList = new ArrayList<Transaction.PaymentDataPoint>();
		for (Transaction.PaymentDataPoint pdp : ShiftActivity.allTransactionPaymentDataPoints) {
			if (pdp.transactionId == tdpId.longValue()) {
				foundList.add(pdp);
			}
		}
		ShiftActivity.allTransactionPaymentDataPoints.removeAll(foundList);
	}

	public void addPaymentDataPointsOfTransactionToFullList(List<Transaction.PaymentDataPoint> listToAdd) {
		for (Transaction.PaymentDataPoint pdp : listToAdd) {
			ShiftActivity.allTransactionPaymentDataPoints.add(pdp);
		}
	}

	public void removeRequiredJobDataPoint(DataPointMapping mapping) {
		missingRequiredJobDataPoints.remove(mapping);
	}

	public void addRequiredJobDataPoint(DataPointMapping mapping) {
		missingRequiredJobDataPoints.add(mapping);
	}

	public void saveJob(Job selectedJob) {
		openTransaction.setJob(selectedJob);
	}

	/**
	 * With replaceTransactionJobs, the transaction's job rows and job data points are deleted before the value
	 * check. They are deleted even when no values follow.
	 */
	@Override public void onSaveJobDataPoints(List<WorkOrderDataPointFragment.DataPointValue> dataPointValues, boolean replaceTransactionJobs) {
		// This stores the info from the datafields without checking whether
		// the data fields are actually required information.
		if (!openTransaction.isComplete())
		{
			// With replaceTransactionJobs, removal happens before the database transaction below
			// starts, so it is not undone when a later save fails.
			TransactionJobPersister txJobPersister  = db.getTransactionJobPersister();
			if (replaceTransactionJobs ) {
				txJobPersister.removeAll(openTransaction.getId());
				db.getTransactionJobDataPointManager().removeAll(openTransaction.getId(),ShiftActivity.allTransactionJobDataPoints);
			}
		// Nothing further is written when there are no values. After a replacement, the
		// transaction then has no job rows.
		if (dataPointValues != null && dataPointValues.size() > 0) {
			long txId = openTransaction.getId();
			int currentJobId = openTransaction.getJobId();
			db.startTransaction();

			boolean success = true;
				// One job row is written for the current job, plus one for each addon job linked
				// on the transaction.
				if ( replaceTransactionJobs) {
					TransactionJob txJob = new TransactionJob(txId, currentJobId);
					txJobPersister.save(txJob);
					// save the addon jobs as well.
					for (AddonJob job : openTransaction.addonJobLinks)
					{
						long addonJobId = job.getAddedJobId();
						TransactionJob addonTxJob = new TransactionJob(txId, addonJobId);
						txJobPersister.save(addonTxJob);

					}
				}
				for (WorkOrderDataPointFragment.DataPointValue dataPointValue : dataPointValues) {
					// ensure it is a legal content value:
					if (isLegalJobDataPoint(currentJobId,dataPointValue.getDataPoint())) {
						Transaction.JobDataPoint dataPoint = new Transaction.JobDataPoint();
						boolean isNew = true;
						for (Transaction.JobDataPoint dp : jobDataPoints) {
							if (dp.getDataPointId() == dataPointValue.getDataPoint().getId().intValue()) {
								dataPoint = dp;
								isNew = false; // Not new.  It was in original list.
								break;
							}
						}
						// The current job id is also set on existing entries, so a value kept
						// after a job change moves to the new job.
						dataPoint.setJobId(currentJobId);

						if (!(setDataPointAttributes(dataPointValue, dataPoint) &&
								db.getTransactionJobDataPointManager().save(dataPoint, false))) {
							success = false;
						}
						if (isNew) {
							jobDataPoints.add(dataPoint);
						}
					}
				}

				// Save the transaction's work codes that are not in the database yet.
				List<Transaction.WorkCode>  workcodesInDB = db.getTransactionWorkCodeManager().getWorkCodes(openTransaction);
				for (Transaction.WorkCode wc  :  openTransaction.getWorkCodes()) {
					if (wc != null) {
						if (wc.getCode() != null) {
							boolean found = false;
							for (Transaction.WorkCode twc : workcodesInDB) {
								if (twc == null) {
									continue;
								}
								if (twc.getCode() == null) {
									continue;
								}
								String twcstr = twc.toString();
								String wcstr = wc.toString();
								if (twcstr.equals(wcstr)) {
									found = true;
									break;
								}
							}
							if (!found) {
								db.getTransactionWorkCodeManager().save(wc);  // Save it for the first time.
							}
						}
					}
				}


				// success reflects only the data point saves; the work code saves do not change
				// it.
				db.endTransaction(success);
				openTransaction.currentJobDataPoints = jobDataPoints;
			}
		}
	}

	/**
	 * Same duplicate check as in onSaveJobDataPoints, in its own database transaction. success is
	 * never set to false here, so endTransaction always receives true.
	 */
	public void saveWorkCodesToDatabase() {
		db.startTransaction();
		boolean success = true;
		// Save the transaction's work codes that are not in the database yet.
		List<Transaction.WorkCode>  workcodesInDB = db.getTransactionWorkCodeManager().getWorkCodes(openTransaction);
		List<Transaction.WorkCode> workcodesInOT = openTransaction.getWorkCodes();
		for (Transaction.WorkCode wc  :  workcodesInOT) {
			if (wc != null) {
				if (wc.getCode() != null) {
					boolean found = false;
					for (Transaction.WorkCode twc : workcodesInDB) {
						if (twc == null) {
							continue;
						}
						if (twc.getCode() == null) {
							continue;
						}
						String twcstr = twc.toString();
						String wcstr = wc.toString();
						if (twcstr.equals(wcstr)) {
							found = true;
							break;
						}
					}
					if (!found) {
						db.getTransactionWorkCodeManager().save(wc);  // Save it for the first time.
					}
				}
			}
		}
		db.endTransaction(success);
	}
	/**
	 * Each time setter re-runs validation, so the completion flag follows the latest edit.
	 */
	@Override public void onWorkOrderTimesSet(Date timeIn, Date timeOut) {
		openTransaction.setTimeIn(timeIn);
		openTransaction.setTimeOut(timeOut);
		validateWorkOrder();
	}

	@Override public void onWorkOrderDownTimesSet(Date downtimeStart, Date downtimeEnd) {
		openTransaction.setDownTimeStart(downtimeStart);
		openTransaction.setDownTimeEnd(downtimeEnd);
		validateWorkOrder();
	}

	@Override public void onWorkOrderDockTimesSet(Date dockIn, Date dockOut) {
		openTransaction.setDockIn(dockIn);
		openTransaction.setDockOut(dockOut);
		validateWorkOrder();
	}

	@Override public void onWorkOrderGateTimesSet(Date gateIn, Date gateOut) {
		openTransaction.setGateIn(gateIn);
		openTransaction.setGateOut(gateOut);
		validateWorkOrder();
	}

	/**
	 * Replaces the laborer rows: all rows are deleted, then each laborer is saved, stopping at the
	 * first failed save. Each saved laborer goes into the map and gets a shift time period when
	 * the employee is regular. Because of the && short-circuit, the transaction row is saved only
	 * when every laborer save succeeded.
	 */
	@Override public void onSaveWorkOrderWork(List<Transaction.Laborer> laborers, Date timeIn, Date timeOut) {
		if (!openTransaction.isComplete()) {
			db.startTransaction();

			boolean success = true;

			db.getTransactionLaborerManager().removeLaborers(openTransaction);

			this.laborers.clear();
			for (Transaction.Laborer laborer : laborers) {
				if (!db.getTransactionLaborerManager().save(laborer)) {
					success = false;
					break;
				}
				this.laborers.put(laborer, db.getEmployeeManager().get(laborer.getEmployeeId()));

				// Make sure the laborer's timecard has a time period for this shift.
				ShiftSession shiftSession = activity.getShift();
				updateTimePeriodForEmployeeWithoutSignature(laborer.getEmployeeId(), shiftSession, openTransaction);
			}

			openTransaction.setLaborers(laborers);
			openTransaction.setTimeIn(timeIn);
			openTransaction.setTimeOut(timeOut);

			db.endTransaction(success && db.getTransactionManager().save(openTransaction));
		}
	}

	/**
	 * Only regular employees are handled. Their timecard for the shift is fetched or created, and
	 * a card with no periods gets one starting at the shift's start date. A failed save is only
	 * logged.
	 */
	private void updateTimePeriodForEmployeeWithoutSignature(int employeeId, ShiftSession shiftSession, Transaction txInfo)
	{
		Employee employee = db.getEmployeeManager().get(employeeId);
		if(employee != null) {
			if (employee.isRegular()) {
				Timecard timecard;
				int shiftSessionId = shiftSession.getId().intValue();

				timecard = db.getTimecardManager().getOrCreateTimecard(employeeId, shiftSessionId);

				if (timecard != null) {
					if (!timecard.hasPeriods()) {
						// They need one for this shift.
						Timecard.TimePeriod tp = new Timecard.TimePeriod();
						tp.setTimecardId(timecard.getId().intValue());
						Date startDate = shiftSession.getStartDate();
						tp.setTimeIn(startDate);
						boolean success = db.getTimecardTimePeriodManager().save(tp);
						if (!success) {
							Log.e(this.getClass().getSimpleName(), "Failed to save timecard on updateTimePeriodForEmployeeWithoutSignature");
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the payment type, then revalidates.
	 */
	@Override public void onWorkOrderPaymentTypeSet(Service.PaymentType paymentType) {
		openTransaction.setPaymentType(paymentType);
		validateWorkOrder();
	}

	@Override public void onGetWorkOrderPricingCheckInfo() {
		nop = 3;
	}

	/**
	 * The transaction fields are set before any database work. Old exceptions are removed, then
	 * the transaction is saved; exceptions are saved only when that save succeeded, stopping at
	 * the first failure, and the commit flag is the last result.
	 */
	@Override public void onSaveWorkOrderPricing(int charge, int overrideCharge, String overrideReason, String comments, Service.PaymentType paymentType, PricingModel pricingModel, List<TransactionException> exceptions) {
		openTransaction.setCharge(charge);
		openTransaction.setOverrideCharge(overrideCharge);
		openTransaction.setOverrideReason(overrideReason);
		openTransaction.setComments(comments);
		openTransaction.setPaymentType(paymentType);
		openTransaction.setPricingModel(pricingModel);

		db.startTransaction();
		db.getTransactionExceptionManager().removeExceptions(openTransaction);
		boolean success = db.getTransactionManager().save(openTransaction);

		if (success) {
			for (TransactionException exception : exceptions) {
				success = db.getTransactionExceptionManager().save(exception);
				if (!success) {
					break;
				}
			}
		}

		db.endTransaction(success);
	}

	/**
	 * Moves a mapping between the missing and added lists of both kinds. A required value entered
	 * as "5" moves the mapping to added, and clearing it moves it back to missing. A cleared value
	 * whose mapping was never on an added list is not put back on a missing list.
	 */
	@Override public void onRequiredDataPointValueChanged(DataPointMapping dataPointMapping, WorkOrderDataPointFragment.DataPointValue dataPointValue) {
		if (dataPointMapping != null && dataPointValue != null && !TextUtils.isEmpty(dataPointValue.getValue())) {
			// This value has been entered, so move it
			// from the missing lists to the added lists.
			if (missingRequiredServiceDataPoints.remove(dataPointMapping)) {
				addedRequiredServiceDataPoints.add(dataPointMapping);
			}
			if (missingRequiredJobDataPoints.remove(dataPointMapping)) {
				addedRequiredJobDataPoints.add(dataPointMapping);
			}
		}
		else if (dataPointMapping != null) {
			// Removing a required value.  IF it is on the added list, then remove it and
			// add it to the missing list.
			if (addedRequiredServiceDataPoints.remove(dataPointMapping)) {
				missingRequiredServiceDataPoints.add(dataPointMapping);
			}
			if (addedRequiredJobDataPoints.remove(dataPointMapping)) {
				missingRequiredJobDataPoints.add(dataPointMapping);
			}
		}
	}

	public TransactionGroup getOpenTransactionGroup() {
		return openTransactionGroup;
	}

	/**
	 * Shared by service and job data points. When the chosen option has no id, it is saved first;
	 * a failed save returns false and leaves the option id unset. The else branch runs both for an
	 * option that already had an id and for a new option whose save returned true.
	 */
	private <DATA_POINT_TYPE extends Transaction.DataPoint> boolean setDataPointAttributes(WorkOrderDataPointFragment.DataPointValue dataPointValue, DATA_POINT_TYPE dataPoint) {
		boolean result = true;
		dataPoint.setValue(dataPointValue.getValue());
		if (dataPointValue.getDataPointOption() != null) {
			if ((dataPointValue.getDataPointOption().getId() == null) && !db.getDataPointOptionManager().save(dataPointValue.getDataPointOption())) {
				result = false;
			}
			else {
				dataPoint.setDataPointOptionId(dataPointValue.getDataPointOption().getId().intValue());
			}
		}
		dataPoint.setDataPointId(dataPointValue.getDataPoint().getId().intValue());
		dataPoint.setTransactionId(openTransaction.getId().intValue());
		return result;
	}

	/**
	 * With the tabs hidden, shows the list. Otherwise it updates work codes from the data points,
	 * saves the open editor and records its tag. Leaving the shipment or job tab reprices the
	 * group from pricedTransaction and saves any new work codes, which needs openTransactionGroup
	 * to be set.
	 */
	private void saveStateAndShowFragment(TabLayout.Tab tab) {
		if (tabs.getVisibility() == View.GONE) {
			showList();
		}
		else {
			if (editingFragment != null) {
				openTransaction.forceUpdateWorkCodes(dataPoints);

				editingFragment.saveState();
				lastTagName = editingFragment.getTheTag();
				if (lastTagName == null) {
					lastTagName = "";
				}

				boolean mustUpdate = lastTagName.equals("Shipment") || lastTagName.equals("Job");
				if (mustUpdate) {
					// Shipment and job data can change the work code, so reprice.
					openTransactionGroup.updatePricing(false, dataPoints, pricedTransaction);
					saveWorkCodesToDatabase();
				}

				showFragmentForTab(tab);

			}
			else {
				showFragmentForTab(tab);
			}



		}
	}

	/**
	 * The service tab is always reachable. Every other tab needs openTransaction with a service;
	 * without one it shows an alert and selects the service tab instead.
	 */
	private void showFragmentForTab(TabLayout.Tab tab) {
		currentTagName = "";
		tab.select();
		if (tab.getPosition() == TAB_INDEX_SERVICE) {
			WorkOrderServiceFragment serviceFragment = WorkOrderServiceFragment.newInstance(this, openTransaction, ShiftActivity.allTransactionalServices);
			currentTagName = "Service";
			showFragment(serviceFragment, this.activity.getString(R.string.work_order_service_title));
		}
		else {

			if (openTransaction == null || openTransaction.getService() == null) {

				Dialogs.showAlert(this.activity, "Stop!", "You must choose a service first.");
				tabs.getTabAt(TAB_INDEX_SERVICE).select();
			}
			else

			{
				// Hides the keyboard using the content root's window token, so it works even when
				// no view has focus.
				View view = this.activity.findViewById(android.R.id.content);
				if (view != null) {
					InputMethodManager imm = (InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}

				switch (tab.getPosition()) {
					case TAB_INDEX_SHIPMENT:

						// Coming from the job tab, copy the job data point values
						// to the service data points.
						if (lastTagName.equals("Job")) {
							if (jobDataPoints != null) {
								if (serviceDataPoints != null) {
									for (Transaction.JobDataPoint jdp : jobDataPoints) {
										int jobDataPointId = jdp.getDataPointId();
										String jobDataPointValue = jdp.getValue();
										for (Transaction.ServiceDataPoint sdp : serviceDataPoints) {
											int serviceDataPointId = sdp.getDataPointId();
											if (serviceDataPointId == jobDataPointId) {
												sdp.setValue(jobDataPointValue);
											}
										}
									}
								} // end if data point list != null.
							}
						} // end if Job.

						WorkOrderShipmentFragment shipmentFragment = WorkOrderShipmentFragment.newInstance(this, serviceDataPointMappings, serviceDataPoints, openTransaction);
						editingFragment = shipmentFragment;
						currentTagName = editingFragment.getTheTag();
						showFragment(shipmentFragment, this.activity.getString(R.string.work_order_shipment_title));
						break;
					case TAB_INDEX_JOB:
						// Coming from the shipment tab, copy the service data point values
						// to the job data points.
						if (lastTagName.equals("Shipment")) {
							if (jobDataPoints != null) {
								if (serviceDataPoints != null) {

									for (Transaction.ServiceDataPoint sdp : serviceDataPoints) {
										int serviceDataPointId = sdp.getDataPointId();
										String serviceDataPointValue = sdp.getValue();
										for (Transaction.JobDataPoint jdp : jobDataPoints) {
											int jobDataPointId = jdp.getDataPointId();
											if (serviceDataPointId == jobDataPointId) {
												jdp.setValue(serviceDataPointValue);
											}
										}
									}
								} // end if data point list != null.
							}
						} // end if Shipment.

						// The job fragment receives the transaction's current job as its starting
						// selection.
						WorkOrderJobFragment jobFragment = WorkOrderJobFragment.newInstance(this, jobDataPointMappings, jobDataPoints, openTransaction, openTransaction.getJob());
						editingFragment = jobFragment;
						currentTagName = editingFragment.getTheTag();
						showFragment(jobFragment, this.activity.getString(R.string.work_order_job_title));
						break;
					case TAB_INDEX_WORK:
						WorkOrderWorkFragment workFragment = WorkOrderWorkFragment.newInstance(laborers, db.getEmployeeManager().getAll(), openTransaction, openTransaction.getTimeIn(),
								openTransaction.getTimeOut(), this);
						editingFragment = workFragment;
						currentTagName = editingFragment.getTheTag();
						showFragment(workFragment, this.activity.getString(R.string.work_order_work_title));
						break;
					case TAB_INDEX_PRICING:
						String title = this.activity.getString(R.string.work_order_pricing_title);
						// A pricing fragment already registered under the title tag is reused with
						// the state it had. A new one, loaded with payment types, filtered pricing
						// models, work codes and exceptions, is built only when none is found.
						WorkOrderPricingFragment pricingFragment = (WorkOrderPricingFragment)this.activity.getSupportFragmentManager().findFragmentByTag(title);
						if (pricingFragment == null) {
							pricingFragment = WorkOrderPricingFragment.newInstance(ShiftActivity.getDistributionCenter(), openTransaction, openTransactionGroup, dataPoints, Transaction.filterPricingModels(db.getServicePricingModelMappingManager().getSecondaryObjects(openTransaction.getService(), true), db.getTransactionServiceDataPointManager().getTransactionDataPoints(openTransaction)), db.getServicePaymentTypeMapper().getPaymentTypes(openTransaction.getService()), db.getTransactionWorkCodeManager().getWorkCodes(openTransaction), db.getTransactionExceptionManager().getExceptions(openTransaction), this);
						}
						editingFragment = pricingFragment;
						currentTagName = editingFragment.getTheTag();
						showFragment(pricingFragment, title);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Replaces the container's fragment, using the title as the fragment tag, which is how the
	 * pricing lookup above finds it, and sets the action bar title.
	 */
	private void showFragment(Fragment fragment, String title) {
		activity.getSupportFragmentManager()
				.beginTransaction()
				.replace(fragmentContainerViewId, fragment, title)
				.commit();

		activity.getSupportActionBar().setTitle(title);
		if (fragment.getTag().equals("Pricing")) {
		}
	}

	/**
	 * Stores the transaction's own validation result for CheckIfCanSetComplete.
	 */
	private void validateWorkOrder() {
		transactionCanBeMarkedComplete = openTransaction.validate();
	}

	/**
	 * Asks for confirmation. Yes deletes the open transaction from the database and returns to the
	 * list; No returns to the list and keeps it.
	 */
	private void cancelWorkOrder() {

		Dialogs.showAlert(activity, "Verify", "Do you want to remove the selected transaction?", false, null,
			"Yes", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					db.getTransactionManager().remove(openTransaction);
					showTabs(false);
					showList();
				}
			},
			"No", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					showTabs(false);
					showList();
				}
			},
			null,
			null,
			null,
			null);
	}

	/**
	 * Recomputes the price and sets internal status 2, which showList keeps because only status 0
	 * is dropped. It adds the transaction to its group when absent and links the transaction to
	 * the group in every case, then adds both to the shared lists if missing. Only when saveGroup
	 * succeeds does it live-sync and go on to the prompts; otherwise the editor stays open.
	 */
	private void finishWorkOrder() {
		View tview = this.activity.getCurrentFocus();
		if( tview != null )
		{
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tview.getWindowToken(), 0);
		}

		// Recalculate at the last minute.
		openTransaction.recalculateDisplayedPrice();
		if (openTransaction != null) {
			openTransaction.setInternalStatus(2);
		}
		List<Transaction> thisGroupsTransactions  = openTransactionGroup.getTransactions();
		if (thisGroupsTransactions.size() == 0) {
			openTransactionGroup.addTransaction(openTransaction);
			openTransaction.setTransactionGroup(openTransactionGroup);
		}
		else {
			if (thisGroupsTransactions.contains(openTransaction)){
				openTransaction.setTransactionGroup(openTransactionGroup);
			}

			else {
				// update the group though:
				openTransactionGroup.addTransaction(openTransaction);
				openTransaction.setTransactionGroup(openTransactionGroup);

			}

		}

		TransactionGroup.addToListIfNotExist(ShiftActivity.allTransactionGroupsList, openTransactionGroup);
		Transaction.addToListIfNotExist(ShiftActivity.allTransactionsList,openTransaction);

		if (openTransactionGroup.saveGroup(db.getTransactionGroupManager(),db.getTransactionManager()))
		{
			// With live sync on, the shift is written to a JSON file and a webservice script is
			// started to send it.
			boolean liveSync = WSDMClientActivity.getCache().isLiveSync();
			if (liveSync)
			{
				ShiftSession currentShift = activity.getShift();
				String filename = activity.writeShiftDataToJSONFile(currentShift, "openShifts", false);

				final Webservice.Script script = new Webservice.Script(activity);
				activity.addLiveSyncLoginTask(script, filename);
				script.begin();



			}
			CheckIfCanSetComplete();
		}

	}
	/**
	 * Revalidates first. A valid transaction gets the completion question; an invalid one goes
	 * straight to the print question.
	 */
	private void CheckIfCanSetComplete()
	{
		validateWorkOrder();
		if (transactionCanBeMarkedComplete) {
			askToSetComplete();
		}
		else
		{
			askToPrintReceiptOrSummary();
		}

	}
	/**
	 * Both answers save the completion flag before the print question. A completed transaction is
	 * then skipped by the service, payment, job data point and work save handlers.
	 */
	private void askToSetComplete()
	{

			MyDialogs.showAlert(activity, "Verify", "Do you wish to mark this transaction complete?", false, null,
			"Yes", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					openTransaction.setComplete(true);
					db.getTransactionManager().save(openTransaction);
					askToPrintReceiptOrSummary();
				}
			},
			"No", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					openTransaction.setComplete(false);
					db.getTransactionManager().save(openTransaction);
					askToPrintReceiptOrSummary();
				}
			},
			null,
			null,
			null,
			null);
	}

	/**
	 * Yes hands control to the activity's receipt dialog without returning to the list here; No
	 * hides the tabs and shows the list.
	 */
	private void askToPrintReceiptOrSummary()

	{

		MyDialogs.showAlert(activity, "Verify", "Do you want to print a receipt and/or a job summary?", false, null,
			"Yes", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					activity.handleReceiptPrintDialog();
				}
			},
			"No", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					showTabs(false);
					showList();
				}
			},
			null,
			null,
			null,
			null);

	}

	/**
	 * Finishes creating a new transaction for the chosen service off the UI thread, then opens the
	 * shipment tab in onPostExecute.
	 */
	public static class ActivityResultBackgroundTask extends AsyncTask<Service, Void, Boolean> {

		private String progressMessage;
		/**
		 * A weak reference lets the controller be collected while the task runs.
		 */
		private WeakReference<WorkOrderFragmentController> activityReference;

		public ActivityResultBackgroundTask(WorkOrderFragmentController activity) {
			this(activity, null);
		}

		public ActivityResultBackgroundTask(WorkOrderFragmentController activity, String progressMessage) {
			activityReference = new WeakReference<WorkOrderFragmentController>(activity);
		}

		@Override protected Boolean doInBackground(Service... services) {
			for (Service theService : services) {

				activityReference.get().openTransaction.setService(theService);
				// The transaction is saved with its new service before the group applies its data
				// points and the mappings are loaded.
				activityReference.get().db.getTransactionManager().save(activityReference.get().openTransaction);  // Save the service
				activityReference.get().openTransactionGroup
						.apply(activityReference.get().openTransaction, activityReference.get().dataPoints,
								activityReference.get().db.getTransactionServiceDataPointManager(), activityReference.get().db.getTransactionJobDataPointManager(),
								activityReference.get().db.getTransactionPaymentDataPointManager(), activityReference.get().openTransaction.getAllJobDataPoints());

				activityReference.get().pricedTransaction = activityReference.get().openTransaction;
				// The group is tied to the current shift by the shift's id as an int.
				activityReference.get().openTransactionGroup.setShiftSessionId(activityReference.get().activity.getShift().getId().intValue());
				activityReference.get().serviceDataPointMappings = activityReference.get().getServiceDataPointMappings(activityReference.get().openTransaction);
				activityReference.get().jobDataPointMappings = activityReference.get().getJobDataPointMappings(activityReference.get().openTransaction);
				// getJobDataPointMappings sets initialJob to the first primary job of this
				// service, so the mappings must be loaded before this line.
				activityReference.get().openTransaction.setJob(activityReference.get().initialJob);
				activityReference.get().laborers = activityReference.get().getLaborerMap();
				activityReference.get().setMissingRequiredServiceDataPoints(activityReference.get().serviceDataPointMappings);
			}
			// The group is saved after the loop, and its id is copied onto the transaction as an
			// int.
			activityReference.get().db.getTransactionGroupManager().save(activityReference.get().openTransactionGroup);
			activityReference.get().openTransaction.setTransactionGroupId(activityReference.get().openTransactionGroup.getId().intValue());
			return Boolean.TRUE;
		}

		/**
		 * onPostExecute runs on the UI thread, so the fragment swap to the shipment tab happens
		 * there.
		 */
		@Override protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			activityReference.get().showFragmentForTab(activityReference.get().tabs.getTabAt(TAB_INDEX_SHIPMENT));
		}
	}
}
