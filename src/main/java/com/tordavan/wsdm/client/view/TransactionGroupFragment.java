/*
 * Shows a transaction group as a list of its transactions and lets the user switch group payout
 * and group pricing, pick a service to add, pick a pricing model and mark the whole group
 * complete. newInstance hands in the host listener, the transactions and the services, and takes
 * the group from the first transaction. onCreateView builds one row per transaction and wires the
 * widgets, whose listeners change the shared fields holdTransactionGroup, desiredService and
 * pricingModel. onResume then reprices the group, refreshes the total and shows or hides the
 * single-service panels. Completion validates every transaction, asks for confirmation, saves each
 * transaction and then the group through the Database managers, and finally notifies the host.
 */
package com.tordavan.wsdm.client.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordavan.android.ui.SpinnerAdapterWithBlankOption;
import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.WorkOrderFragmentController;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.PricingModel;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionGroup;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.util.MyDialogs;
import com.tordavan.wsdm.client.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the transactions of a transaction group and lets the user price, complete and extend the group.
 */
public class TransactionGroupFragment extends Fragment {

    /**
     * Adapter over transgroupItemList; it is created in onCreateView and told to redraw after
     * group pricing is toggled.
     */
    private WorkOrderTransactionGroupListAdapter workOrderAdapter;
    /**
     * Host callbacks, set by newInstance and set to null in onDetach; the button handlers and
     * markAllComplete call it directly.
     */
    private WorkOrderTransactionGroupFragmentListener listener;

    /**
     * This fragment calls the selection, add, done and cancel callbacks; the two service tab
     * callbacks are never invoked in this class.
     */
    public interface WorkOrderTransactionGroupFragmentListener {
        void onTransactionGroupWorkOrderSelected(Transaction transaction);
        void onAddTransactionGroupWorkOrder(Service service, TransactionGroup transactionGroup);
        void onTransactionGroupDone();
        void onTransactionGroupCancel();
        void onTurnOnServiceTab();
        void onTurnOffServiceTab();

    }

    private ListView workOrderList;
    /**
     * One row per transaction, in the same order as transactions; row button clicks look up rows
     * here by adapter position.
     */
    private List<TransGroupListItem> transgroupItemList;
    private TextView totalPriceView;

    /**
     * The group being edited: the group of the first transaction passed to newInstance, or a new
     * empty group when none were passed. Its payout, pricing and complete flags drive the
     * checkboxes and which controls are visible.
     */
    private TransactionGroup holdTransactionGroup;
    /**
     * Transactions that are listed, validated, repriced and completed; element 0 supplies the
     * pricing models and, when all share a service, the times copied to the others.
     */
    private List<Transaction> transactions;
    /**
     * Spinner entries for the addable services; spinner position i maps to index i-1 here because
     * position 0 is the blank option.
     */
    private List<TransGroupServiceItem> serviceList;
    private List<Service> services;
    private RelativeLayout payoutassingleserviceView;
    private RelativeLayout priceassingleserviceView;
    /**
     * Service chosen in the services spinner, or null while the blank option is selected; the add
     * button does nothing while it is null.
     */
    private Service desiredService;
    /**
     * Starts as the first transaction's pricing model and is then replaced by the payout spinner
     * choice, or null for the blank option.
     */
    private PricingModel pricingModel;
    private List<PricingModel> pricingModels;

    /**
     * Static, so every instance shares it; this class only ever assigns it.
     */
    private static int TransactionGroupNop = 0;
    /**
     * Written by findIfTransactionGroupCanBeMarkedComplete; it is an empty string after a passing
     * check and holds the reason for the first failing transaction otherwise.
     */
    public String transactionGroupValidationErrorMessage;

    /**
     * The list must not be null, since size() is read. With three transactions of group G,
     * holdTransactionGroup becomes G; with an empty list it becomes a new TransactionGroup that is
     * not yet tied to any transaction.
     */
    public static TransactionGroupFragment newInstance(WorkOrderTransactionGroupFragmentListener listener, List<Transaction> itxs,
                                           List<com.tordavan.wsdm.client.model.Service> services) {
        TransactionGroupFragment fragment = new TransactionGroupFragment();
        fragment.setListener(listener);
        fragment.setTransactions(itxs); //these are used to form the list
        fragment.setServices(services);
        if (itxs.size() > 0) {
            fragment.holdTransactionGroup = itxs.get(0).getTransactionGroup();
        } else {
            fragment.holdTransactionGroup = new TransactionGroup(); //its new and empty for now
        }
        fragment.desiredService = null;
        return fragment;
    }

    public void setListener(WorkOrderTransactionGroupFragmentListener listener) {
        this.listener = listener;
    }

    public void setTransactions(List<Transaction> transactions) {
        this.transactions = transactions;
    }

    public void setServices(List<Service> services) { this.services = services; }

    /**
     * Validates every transaction of the group; on the first failure stores the reason in
     * transactionGroupValidationErrorMessage.
     * @return true if all transactions are valid
     */
    public boolean findIfTransactionGroupCanBeMarkedComplete() {
        boolean canBeMarkedComplete = true;
        // Reset first so that a message from an earlier failed run does not outlive a passing run.
        transactionGroupValidationErrorMessage = "";
        for (Transaction tx:this.transactions) {
            boolean txok = tx.validate();
            if (!txok) {
                String txname = TransactionGroupFragment.TransGroupListItem.getNameString(tx);
                // validationError is read from the Transaction class, not the instance, so the
                // message is the text the last validate call left there, prefixed with the row
                // name; for example a row named X gives "X: " followed by that text.
                this.transactionGroupValidationErrorMessage =   txname + ": " +  Transaction.validationError;
                canBeMarkedComplete = false;
                break; //jump out early, one bad seed will ruin the batch
            }
        }
        return canBeMarkedComplete;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Records this fragment as the current one in a static field of ShiftActivity.
        ShiftActivity.currentActiveFragment = 11;

        Database db = WSDMClientActivity.getDatabase();

        Activity activity = getActivity();

        activity.getResources().getString(R.string.transgroupfragmentitem_add);
        String editStr = activity.getResources().getString(R.string.transgroupfragmentitem_edit);
        // Completed transactions get a fixed "View" label and open ones the edit string from
        // resources.
        String viewStr = "View";
        activity.getResources().getString(R.string.transgroupfragmentitem_addservice);

        // Construct the data source
        transgroupItemList = new ArrayList<>();
        //construct the transaction list
        for(Transaction transaction: this.transactions) {
            // Loads the service, job and payment data points onto each transaction before its row
            // is built, because the row name reads currentServiceDataPoints.
            transaction.setCurrentServiceDataPoints();
            transaction.setCurrentJobDataPoints();
            transaction.setCurrentPaymentDataPoints();

            TransGroupListItem tgli;
            if (transaction.isComplete()) {
                tgli = TransGroupListItem.makeTransGroupListItem(transaction, viewStr);
            } else {
                tgli = TransGroupListItem.makeTransGroupListItem(transaction, editStr);
            }
            transgroupItemList.add(tgli);

        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_transaction_group, container, false);

        workOrderList = (ListView) rootView.findViewById(R.id.work_order_transaction_list);
        workOrderAdapter = new WorkOrderTransactionGroupListAdapter(getActivity(), transgroupItemList);
        workOrderList.setAdapter(workOrderAdapter);
        // The empty view is shown by the ListView when the adapter holds no rows.
        workOrderList.setEmptyView(rootView.findViewById(R.id.work_order_list_empty));

        totalPriceView = (TextView)rootView.findViewById(R.id.transaction_group_total_amount);

        // Declared final so the payout checkbox listener below can show and hide it.
        final RelativeLayout rlPayoutGroup = (RelativeLayout ) rootView.findViewById(R.id.transaction_group_payoutmodel_group);
        //overall Options
        Button markCompleteButton = (Button) rootView.findViewById(R.id.transaction_group_mark_complete_button);
        // Validation runs first. On failure an alert shows the stored message with an OK button
        // that only closes it; on success the confirmation dialog decides whether anything is
        // saved.
        markCompleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // run validation first
                boolean canBeMarkedComplete = findIfTransactionGroupCanBeMarkedComplete();

                if (!canBeMarkedComplete) {
                    // we need to show why
                    MyDialogs.showAlert(getActivity(), "Cannot Complete",
                            transactionGroupValidationErrorMessage, true, null, "OK", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id) {
                                    ;
                                }
                            }, null, null, null, null, null, null);

                } else {
                    askToSetComplete();
                }
            }
        });
        //Add Item to list
        Button addButton = (Button) rootView.findViewById(R.id.transaction_group_add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With the blank service option selected, desiredService is null and the click is
                // ignored.
                if (desiredService != null) {
                    listener.onAddTransactionGroupWorkOrder(desiredService, holdTransactionGroup);
                }
            }
        });

        //Payout check
        final CheckBox payoutcb = (CheckBox) rootView.findViewById(R.id.transaction_group_chkPayout);
        // Keeps the visibility of the payout section and the group's groupPayout flag in step with
        // the box.
        payoutcb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    rlPayoutGroup.setVisibility(View.VISIBLE);
                    holdTransactionGroup.setGroupPayout(true);
                }
                else
                {
                    rlPayoutGroup.setVisibility(View.GONE);
                    holdTransactionGroup.setGroupPayout(false);
                }

                reloadTransactions();
            }
        });
        // The listener is registered before this point, so setChecked fires it only when the state
        // differs from the layout's state, and then it re-applies the same flag; the visibility is
        // also set here directly for the case where no change event fires.
        if (this.holdTransactionGroup.isGroupPayout()) {
            payoutcb.setChecked(true);
            rlPayoutGroup.setVisibility(View.VISIBLE);
        } else {
            payoutcb.setChecked(false);
            rlPayoutGroup.setVisibility(View.GONE);
        }

        //Pricing check
        final CheckBox pricingcb = (CheckBox) rootView.findViewById(R.id.transaction_group_chkPricing);
        // Toggling group pricing reprices the group and then redraws the list, because getView
        // shows a price only on row 0 while group pricing is on.
        pricingcb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    holdTransactionGroup.setGroupPricing(true);
                }
                else
                {
                    holdTransactionGroup.setGroupPricing(false);
                }

                reapplyGroupPricing();
                reloadTransactions();
                workOrderAdapter.notifyDataSetChanged(); //refresh the list with the new prices
            }
        });
        // Only the on state is applied here; with group pricing off the box keeps its state from
        // the layout.
        if (this.holdTransactionGroup.isGroupPricing()) {
            pricingcb.setChecked(true);
        }
        this.payoutassingleserviceView = (RelativeLayout ) rootView.findViewById(R.id.transaction_group_payoutassingleservice);
        this.priceassingleserviceView = (RelativeLayout) rootView.findViewById(R.id.transaction_group_priceassingleservice);

        // services that can be added to the group
        final Spinner services_spinner = (Spinner) rootView.findViewById(R.id.transaction_group_services_spinner);
        // getAvailableServices also assigns serviceList. The spinner lists every service in
        // ShiftActivity.allTransactionalServices, not the services passed to newInstance.
        this.serviceList = getAvailableServices();
        ArrayAdapter<TransGroupServiceItem> service_adapter  = new ArrayAdapter<TransGroupServiceItem>(this.getContext(),
                android.R.layout.simple_spinner_dropdown_item, this.serviceList);

        services_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TransactionGroupNop = 3;
                // position 0 is the blank option
                if (i > 0) {
                    TransGroupServiceItem titem = serviceList.get(i - 1);
                    desiredService = titem.service;
                } else {
                    desiredService = null;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                TransactionGroupNop = 4;
                desiredService = null;
            }
        });

        SpinnerAdapterWithBlankOption spinneradapter = new SpinnerAdapterWithBlankOption(service_adapter, R.layout.spinner_option_blank,
                this.getContext());
        services_spinner.setAdapter(spinneradapter);

        // the available pricing models for the first transaction
        Transaction tempt = transactions.get(0);
        this.pricingModel = tempt.getPricingModel();
        this.pricingModels = Transaction.filterPricingModels(db.getServicePricingModelMappingManager().getSecondaryObjects(tempt.getService(), true),
                db.getTransactionServiceDataPointManager().getTransactionDataPoints(tempt));
        //into the spinner ya go
        Spinner pricingModelSpinner = (Spinner) rootView.findViewById(R.id.transaction_group_payout_spinner);
        ArrayAdapter <PricingModel> pricingModelAdapter = new ArrayAdapter<>(this.getContext(),
                android.R.layout.simple_spinner_dropdown_item, this.pricingModels);
        pricingModelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                pricingModel = null;
                // The same blank-option offset applies: position 0 clears pricingModel and
                // position i picks pricingModels.get(i-1). The choice is only kept in this field.
                if (i > 0) {
                    pricingModel =  pricingModels.get(i-1);
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                ;
            }
        });

        SpinnerAdapterWithBlankOption pspinneradapter = new SpinnerAdapterWithBlankOption(pricingModelAdapter, R.layout.spinner_option_blank,
                this.getContext());
        pricingModelSpinner.setAdapter(pspinneradapter);


        // The single-service panels hidden here are hidden again in rebuildAllowSindleService,
        // which runs in onResume and keeps them hidden for a completed group.
        if (this.holdTransactionGroup.isComplete()) {
            //if complete already then no editing is allowed.
            markCompleteButton.setVisibility(View.GONE);
            payoutassingleserviceView.setVisibility(View.GONE);
            priceassingleserviceView.setVisibility(View.GONE);
            services_spinner.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        }

        Button backbutton = (Button) rootView.findViewById(R.id.transaction_group_back);
        backbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back leaves without marking anything complete; Done below also leaves without
                // validating or saving.
                listener.onTransactionGroupCancel();
            }
        });

        Button donebutton = (Button) rootView.findViewById(R.id.transaction_group_done);
        donebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onTransactionGroupDone();
            }
        });

        return rootView;
    }

    /**
     * Each transaction is set complete and saved before the group is saved; the host is told the
     * group is done only after all of these saves.
     */
    private void markAllComplete() {

        Database db = WSDMClientActivity.getDatabase();
        for (Transaction txInfo: transactions) {
            //mark the individual transactions complete and save them
            txInfo.setComplete(true);
            db.getTransactionManager().save(txInfo);
        }

        //mark the group complete
        holdTransactionGroup.setComplete(true);
        db.getTransactionGroupManager().save(this.holdTransactionGroup);

        // all done
        this.listener.onTransactionGroupDone();
    }

    /**
     * Only Yes leads to markAllComplete; No just closes the dialog and leaves the group as it was.
     */
    private void askToSetComplete() {
        MyDialogs.showAlert(getActivity(), "Verify", "Are you sure you wish to make this Group complete? No further changes can be made if you do.", false,
                null, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                markAllComplete();

            } //onClick
        }, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            } //on click
        }, null, null, null, null);

    }

    @Override
    public void onResume() {
        // Runs after onCreateView and every time the fragment returns, so prices, the total and
        // the single-service panels reflect edits made in other screens.
        super.onResume();

        reapplyGroupPricing();

        rebuildAllowSindleService();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host and the transaction list when the fragment leaves its activity;
        // newInstance is the only place that sets them.
        listener = null;

        this.transactions = null;
    }

    /**
     * Reprices the transactions, as a group if group pricing is on, otherwise one by one, and refreshes the total.
     */
    private void reapplyGroupPricing() {

        // Pricing uses the data points held by the shared WorkOrderFragmentController singleton,
        // not data points stored on the transactions.
        List<DataPoint> dataPoints = WorkOrderFragmentController.getInstance().dataPoints;
        Transaction groupMaster;
        // In group mode the master is the first element of the group's own transaction list, which
        // can differ from this.transactions. The group takes its payment type from the master and
        // is then priced against it.
        if (this.holdTransactionGroup.isGroupPricing()) {

            if (this.holdTransactionGroup.getTransactions().size() > 0) {
                groupMaster = this.holdTransactionGroup.getTransactions().get(0); //the first transaction is the group master
                this.holdTransactionGroup.applyPaymentType(groupMaster);
                this.holdTransactionGroup.updatePricing(true, dataPoints, this.holdTransactionGroup.getTransactions().get(0));

                // if all the transactions have the same service then their times are made the same
                boolean allSame = false;
                Service svc = null;

                // Services are compared by id. With [A, A, B] the first comparison
                // sets allSame, and B clears it and stops the loop. With a single transaction no
                // comparison happens, so allSame stays false.
                for (Transaction tx:this.transactions) {
                    if (svc == null) {
                        svc = tx.getService();
                    } else {
                        if (svc.getId().equals(tx.getService().getId())) {
                            allSame = true;
                        } else {
                            allSame = false;
                            break; //jump out early, one bad seed will ruin the batch
                        }

                    }

                }

                // Only the non-null times of the first transaction are copied, so a transaction
                // keeps its own value for any time the first one lacks. The first transaction is
                // also visited and gets its own values back.
                if (allSame) {
                    // copy the times of the first transaction to all of them
                    Transaction first = this.transactions.get(0);
                    for (Transaction tx:this.transactions) {
                        if (first.getTimeIn() != null) {
                            tx.setTimeIn(first.getTimeIn());
                        }
                        if (first.getTimeOut() != null) {
                            tx.setTimeOut(first.getTimeOut());
                        }
                        if (first.getDownTimeStart() != null) {
                            tx.setDownTimeStart(first.getDownTimeStart());
                        }
                        if (first.getDownTimeEnd() != null) {
                            tx.setDownTimeEnd(first.getDownTimeEnd());
                        }

                    }

                }

            } //size

        } else {
            // price each transaction on its own
            for (Transaction tx:this.transactions) {
               // In individual mode each transaction is priced on its own, and the group's
               // combined prices are then rebuilt from those results.
               tx.updatePricing(true, dataPoints);
            }
            this.holdTransactionGroup.updateCombinedPrices();

        }
        // The total is refreshed in both modes.
        updateForm();

    }

    /**
     * Shows the single service options only if there are at least two transactions, all with the same service.
     */
    private void rebuildAllowSindleService() {

        // Examples with service ids: [5, 5, 5] gives true, [5, 7] gives false, and a single
        // transaction gives false through the size check, since the loop below never runs.
        boolean allowSingleService = true;

        if (transactions.size() <= 1) {
            allowSingleService = false;
        }

        // Ids are compared as ints against the first transaction's service, and any mismatch
        // clears the flag; the loop does not stop early.
        int firstServiceId = transactions.get(0).getServiceId();

        for(int i=1; i < transactions.size(); i++) {
            Transaction tx = transactions.get(i);
            int serviceId = tx.getServiceId();
            if ( serviceId != firstServiceId) {
                allowSingleService = false;
            }
        }

        // a completed group keeps these options hidden
        if (allowSingleService && !holdTransactionGroup.isComplete()) {
            payoutassingleserviceView.setVisibility(View.VISIBLE);
            priceassingleserviceView.setVisibility(View.VISIBLE);
        } else {
            payoutassingleserviceView.setVisibility(View.GONE);
            priceassingleserviceView.setVisibility(View.GONE);
        }

    }
    /**
     * Shows the total price of the group, or "Priced" if prices are hidden.
     */
    private void updateForm() {
        String tstr = "";

        // This uses the static distribution center on ShiftActivity, while getPriceLabel reads it
        // from the controller singleton. When the HidePrices flag is set, the word "Priced"
        // replaces the amount.
        if (ShiftActivity.distributionCenter.hasFlag(DistributionCenter.Flag.HidePrices)) {
            tstr += "Priced";
        } else {
            // The integer total is formatted by Utils.formatPrice with the flag true, which is the
            // same call used for the row prices.
            int totalPrice = this.holdTransactionGroup.getTotalPrice();
            tstr += Utils.formatPrice(totalPrice, true);
        }
        totalPriceView.setText(tstr);

    }

    private void reloadTransactions() {

    }

    private List<TransGroupServiceItem> getAvailableServices() {
        // Builds a fresh wrapper list on each call and stores it in serviceList as well as
        // returning it.
        serviceList = new ArrayList<>();
        List<Service> slist = ShiftActivity.allTransactionalServices;
        for (Service s : slist) {
            TransGroupServiceItem tgsi = new TransGroupServiceItem(s);
            serviceList.add(tgsi);
        }
        return serviceList;
    }

    public void onPayoutAsSingleServiceClick(View v) {
        // Both click handlers only assign TransactionGroupNop.
        TransactionGroupNop = 1;
    }

    public void onPriceAsSingleServiceClick(View v) {
        TransactionGroupNop = 2;
    }

    /**
     * One row of the transaction group list.
     */
    public static class TransGroupListItem {
        public Transaction transaction = null;
        public long transactionId = 0;
        /**
         * The defaults describe a blank row with action 1; makeTransGroupListItem replaces them
         * and sets action 0 when it is given a transaction.
         */
        public int action = 1;
        public String name = " ";
        public String price = " ";
        public String buttonname = "";

        public static TransGroupListItem makeTransGroupListItem(Transaction transaction, String actionStr) {
            TransGroupListItem tgli = new TransGroupListItem();
            if (transaction != null) {
                tgli.transaction = transaction;
                tgli.transactionId = transaction.getId();
                tgli.action = 0;
                tgli.buttonname = actionStr;
                tgli.name = getNameString(transaction);

                int charge = transaction.getCharge();
                int overrideCharge = transaction.getOverrideCharge();
                // A positive override replaces the charge; for example, a charge of 1500 with an
                // override of 2000 shows 2000, while an override of 0 or below keeps 1500.
                // getPriceLabel instead uses the override whenever it is non-zero.
                if (overrideCharge > 0) {
                    charge = overrideCharge;
                }
                tgli.price = Utils.formatPrice(charge, true);
            }

            return tgli;
        }

        public static String getNameString(Transaction transaction) {

            // The name is the service name followed by up to two display values, each joined with
            // " - ". A missing value comes back as "-", which is not empty, so it is still
            // appended; for example, service S with display value 12 and no second value gives "S
            // - 12 - -".
            String sname = transaction.getService() != null ? transaction.getService().getName() : "";
            // we need the datapoints for the service to get the values
            if (transaction.currentServiceDataPoints == null) {
                transaction.setCurrentServiceDataPoints();
            }
            List<Transaction.ServiceDataPoint> sdps = transaction.currentServiceDataPoints;
            String spart1 = GetControlSheetValue(transaction, 0, sdps);
            String spart2 = GetControlSheetValue(transaction, 1, sdps);
            StringBuilder sb = new StringBuilder();
            sb.append(sname);
            if (spart1 != null && spart1.length() > 0) {
                sb.append(" - ");
                sb.append(spart1);
            }
            if (spart2 != null && spart2.length() > 0) {
                sb.append(" - ");
                sb.append(spart2);
            }
            return sb.toString();

        }

    /**
     * Returns the value of the service's display data point number which, or "-" if there is none.
     */
    public static String GetControlSheetValue(Transaction txinfo, int which, List<Transaction.ServiceDataPoint> sdps) {
        // which values 0, 1 and 2 select display1, display2 and display3; any other value leaves
        // -1. A negative id skips the search, and otherwise the value of the first data point
        // whose id matches is returned.
        int displayDataPointId = -1;
        if (txinfo.getService() == null)
            return "-";
        switch (which) {
            case 0: displayDataPointId = txinfo.getService().getDisplay1(); break;
            case 1: displayDataPointId = txinfo.getService().getDisplay2(); break;
            case 2: displayDataPointId = txinfo.getService().getDisplay3(); break;
            default: break;
        }
        if (displayDataPointId >= 0) {
            for(Transaction.ServiceDataPoint sdp: sdps ) {
                int dataPointId = sdp.getDataPointId();
                if (displayDataPointId == dataPointId) {
                    return sdp.getValue();
                }
            }

        }
        return "-";

    }
    }

    /**
     * Wraps a service for the spinner; ArrayAdapter shows the text returned by toString, which is
     * the service name taken when the item is built.
     */
    public static class TransGroupServiceItem {
        public String name = "";
        public long serviceId = 0;
        public com.tordavan.wsdm.client.model.Service service = null;

        public TransGroupServiceItem() {
        }

        public TransGroupServiceItem(com.tordavan.wsdm.client.model.Service s) {
            name = s.getName();
            serviceId = s.getId();
            service = s;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Adapter to map a TransGroupListItem into a single list item
     */
    private class WorkOrderTransactionGroupListAdapter extends ArrayAdapter<TransGroupListItem> {

        public WorkOrderTransactionGroupListAdapter(Context context, List<TransGroupListItem> objects) {
            // A resource id of 0 is passed because getView inflates its own row layout.
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View view, final ViewGroup parent) {
            // A recycled view is reused when one is passed in; the labels, the button text and the
            // click listener are set again for every row, so no stale row data remains.
            final TransGroupListItem tgli = (TransGroupListItem) getItem(position);
            if (view == null) {
                 view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_transaction_group, parent, false);
            }
            final TextView nameLabel = (TextView) view.findViewById(R.id.transaction_group_list_name);
            final TextView priceLabel = (TextView) view.findViewById(R.id.transaction_group_list_price);
            final Button button = (Button) view.findViewById(R.id.transaction_group_list_button);
            // The row position is stored in the button's tag so the listener can find the row that
            // was clicked in transgroupItemList, the same list this adapter holds.
            button.setTag(position); //instant position accessor
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Transaction transaction;

                    int p = (Integer) v.getTag();//position
                    TransGroupListItem pgli = transgroupItemList.get(p);

                    // The transaction is looked up first in ShiftActivity.allTransactionsList by
                    // id cast to int, and it is loaded from the database only if that lookup
                    // fails. A row with id 0 has no transaction and does not call the host.
                    if (pgli != null && pgli.transactionId > 0) {
                        transaction = Transaction.findTransactionInListById(ShiftActivity.allTransactionsList, (int) pgli.transactionId);
                        if (transaction == null) {
                            Database db = WSDMClientActivity.getDatabase();
                            transaction = db.getTransactionManager().get(pgli.transactionId);
                        }

                        listener.onTransactionGroupWorkOrderSelected(transaction);
                    } else {
                        TransactionGroupNop = 4;
                    }
                    TransactionGroupNop = 3;
                }
            });

            nameLabel.setText(tgli.name);
            button.setText(tgli.buttonname);
            String priceText = "";
            //for group pricing only the first item shows a price
            if (holdTransactionGroup.isGroupPricing() == false || position == 0)  {
                priceText = getPriceLabel(tgli.transaction);
            }
            priceLabel.setText(priceText);
            return view;
        }

    }

    /**
     * Order of checks: Prepaid wins outright. Under HidePrices only words are shown: "Override
     * set", then "Priced" if a pricing model exists, else "Price not set". Otherwise a non-zero
     * override is formatted, else the charge if a model exists; for example, override 0, a model
     * set and a charge of 1250 show 1250 formatted.
     */
    private String getPriceLabel(Transaction txInfo) {
        String s;
        if (txInfo.hasFlag(Transaction.Flag.Prepaid)) {
            s = "Prepaid";
        } else {
            WorkOrderFragmentController controller = WorkOrderFragmentController.getInstance();
            DistributionCenter dc = controller.getDistributionCenter();

            if (dc.hasFlag(DistributionCenter.Flag.HidePrices)) {
                if (txInfo.isOverridden()) {
                    s = "Override set";
                } else if (txInfo.getPricingModel() != null) {
                    s = "Priced";
                } else {
                    s = "Price not set";
                }
            } else {
                if (txInfo.getOverrideCharge() != 0) {
                    s = Utils.formatPrice(txInfo.getOverrideCharge(), true);
                } else if (txInfo.getPricingModel() != null) {
                    s = Utils.formatPrice(txInfo.getCharge(), true);
                } else {
                    s = "Price not set";
                }
            }
        }
        return s;
    }
}
