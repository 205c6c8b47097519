/*
 * Lists scheduled transactions for one date and dock, lets the user tick rows, and groups the
 * ticked transactions into a transaction group before handing one transaction to the
 * WorkOrderFragmentController. Changing the dock spinner or the date calls filter(), which runs
 * FilterBackgroundTask to load rows through the transaction persister off the UI thread.
 * onPostExecute copies those rows into scheduledTransactions and calls refilter(), which narrows
 * them by the PO-number text filter into filteredScheduledTransactions, the list behind
 * ScheduleAdapter. Ticks live in selectedScheduledTransactions, and each row click recomputes
 * which of the three action buttons are enabled. The shared lists of transactions, groups and data
 * points are read from static fields on ShiftActivity.
 */
package com.tordavan.wsdm.client.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordavan.android.ui.Dialogs;
import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.WorkOrderFragmentController;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Dock;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionGroup;
import com.tordavan.wsdm.client.persist.DataPointPersister;
import com.tordavan.wsdm.client.persist.TransactionJobDataPointPersister;
import com.tordavan.wsdm.client.persist.TransactionPersister;
import com.tordavan.wsdm.client.persist.TransactionServiceDataPointPersister;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances are built through newInstance, which injects the persisters and context objects with
 * setters instead of arguments; the fragment's other fields are declared at the bottom of the
 * class.
 */
public class ScheduleListFragment extends Fragment {

    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    public interface ScheduleListFragmentListener {
    }

    private int scheduleListNop;
    private TransactionPersister transactionPersister;
    private DataPointPersister dataPointPersister;
    private TransactionServiceDataPointPersister serviceDataPointPersister;
    private TransactionJobDataPointPersister jobDataPointPersister;
    /**
     * Supplies the docks that the spinner positions map into, and is passed to each row's price
     * label.
     */
    private DistributionCenter distributionCenter;
    /**
     * Null means all docks; otherwise set from the spinner position in onItemSelected and read by
     * the background load.
     */
    private Dock dock;
    private ShiftSession shiftSession;
    private WorkOrderFragmentController workOrderFragmentController;
    /**
     * Empty means no text filter, so refilter keeps every loaded transaction that has both a
     * service and a job.
     */
    private String filterString = "";
    /**
     * The data point whose code is PONumber, found in newInstance; when none exists this stays
     * null and any non-empty filter text matches nothing.
     */
    private DataPoint ponumberDataPoint;

    /**
     * Builds the fragment and injects its collaborators; ShiftActivity.allDataPointsList must
     * already be populated, because the PO-number data point is looked up in it here.
     */
    public static ScheduleListFragment newInstance(TransactionPersister persister, DataPointPersister dataPointPersister,
                                                   TransactionServiceDataPointPersister serviceDataPointPersister,
                                                   TransactionJobDataPointPersister jobDataPointPersister, DistributionCenter distributionCenter,
                                                   WorkOrderFragmentController wofc, ShiftSession shiftSession) {
        ScheduleListFragment result = new ScheduleListFragment();
        // Retaining the instance keeps these injected, non-parcelable references across
        // configuration changes, which the platform would otherwise drop by recreating the
        // fragment.
        result.setRetainInstance(true);

        result.setTransactionPersister(persister);
        result.setDataPointPersister(dataPointPersister);
        result.setServiceDataPointPersister(serviceDataPointPersister);
        result.setJobDataPointPersister(jobDataPointPersister);
        result.setDistributionCenter(distributionCenter);
        result.setShiftSession(shiftSession);
        result.setWorkOrderFragmentController(wofc);
        result.ponumberDataPoint = null;
        // The first data point with code PONumber wins; the loop breaks as soon as one is found.
        for (DataPoint dataPoint : ShiftActivity.allDataPointsList)
            if (dataPoint.getCode() == DataPoint.Code.PONumber) {
                result.ponumberDataPoint = dataPoint;
                break;
            }

        return result;
    }

    /**
     * The button fields are assigned in onCreateView; the row click handler enables and disables
     * them, so it relies on them already being set.
     */
    private View combineAsNewButton;
    private View combineWithExistingButton;
    private View newButton;
    private View newtransactionButton;
    /**
     * A single list view is reused by every partial-transaction dialog, which is why the combine
     * handler detaches it from its old parent before attaching it again.
     */
    private ListView partialTransactionListView = null;
    private ArrayAdapter<String> partialAdapter;
    /**
     * At most one such dialog is kept; it is nulled after a selection so the next click builds a
     * fresh one.
     */
    private AlertDialog partialTransactionListDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ShiftActivity.currentActiveFragment = 7;

        View result = inflater.inflate(com.tordavan.wsdm.client.R.layout.fragment_schedule_list, container, false);

        ListView scheduleList = (ListView) result.findViewById(com.tordavan.wsdm.client.R.id.schedule_list);
        scheduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Set.add returns false when the transaction is already present, so a second click
                // on the same row removes it, toggling the tick.
                if (!selectedScheduledTransactions.add(filteredScheduledTransactions.get(position)))
                    selectedScheduledTransactions.remove(filteredScheduledTransactions.get(position));

                // Rules: new needs exactly one tick, combine-as-new needs two or more, and
                // combine-with-existing needs at least one tick and one partial transaction. For
                // example, three ticks with no partials enables only combine-as-new.
                newtransactionButton.setEnabled(selectedScheduledTransactions.size() == 1);
                combineWithExistingButton.setEnabled(availablePartialTransactions.size() > 0 && selectedScheduledTransactions.size() > 0);
                combineAsNewButton.setEnabled(selectedScheduledTransactions.size() > 1);
                // getView reads set membership to draw each checkbox, so the list is redrawn to
                // show the toggled state.
                scheduleAdapter.notifyDataSetChanged();
            }
        });

        // The adapter wraps filteredScheduledTransactions directly; refilter clears and refills
        // that same list and then notifies, so the field must never be replaced with a new list.
        scheduleAdapter = new ScheduleAdapter(getContext(), filteredScheduledTransactions);
        scheduleList.setAdapter(scheduleAdapter);

        scheduleList.setEmptyView(result.findViewById(com.tordavan.wsdm.client.R.id.schedule_list_empty));
        scheduleList.setItemsCanFocus(true);

        partialTransactionListView = new ListView(getActivity());
        // Partial transactions are queried once per view creation: not complete, already in a
        // group, and with internal_status above 1.
        availablePartialTransactions = WSDMClientActivity.getDatabase().getTransactionManager().get("is_complete = 0 and transaction_group_id > 0 and internal_status > 1");
        // A null or empty result is replaced with an empty list, so later size() checks are valid;
        // in that case no adapter or click listener is attached and the dialog list stays empty.
        if (availablePartialTransactions != null && availablePartialTransactions.size() > 0) {
            List<Long> partialTransactionIds = new ArrayList<>();
            List<String> partialTransactionNames = new ArrayList<>();
            // Names are added in the same order as availablePartialTransactions, so a dialog row's
            // position is also that transaction's index in the list.
            for (Transaction txinfo : availablePartialTransactions) {
                partialTransactionIds.add(txinfo.getId());
                partialTransactionNames.add(txinfo.getServiceDisplayLabel());
            }

            String[] items = partialTransactionNames.toArray(new String[partialTransactionNames.size()]);
            partialAdapter = new ArrayAdapter<>(getActivity(), R.layout.dialog_partial_transactions_list, R.id.partial_txtitem, items);
            partialTransactionListView.setAdapter(partialAdapter);

            partialTransactionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    ViewGroup itemFrame = (ViewGroup) view;

                    scheduleListNop = 17;
                    // The dialog is closed and forgotten before any grouping work starts.
                    partialTransactionListDialog.dismiss();
                    partialTransactionListDialog = null;

                    // Position maps straight into availablePartialTransactions because the dialog
                    // rows were built from it in order.
                    Transaction existingTransaction = availablePartialTransactions.get(position);
                    if (existingTransaction != null && selectedScheduledTransactions.size() > 0) {
                        WorkOrderFragmentController ctl = WorkOrderFragmentController.getInstance();
                        if (ctl != null) {
                            TransactionGroup desiredGroup;
                            // The existing transaction's group becomes the controller's open
                            // group, and the ticked transactions join it.
                            desiredGroup = existingTransaction.getTransactionGroup();
                            ctl.openTransactionGroup = desiredGroup;
                            // Called on the group before any of the ticked transactions are
                            // appended below.
                            TransactionGroup.setAllTransactionsFromListForThisGroup(ShiftActivity.allTransactionsList, desiredGroup);

                            // Each ticked transaction gets both the group object and its integer
                            // id, is added to the group and saved individually; the group itself
                            // is saved once afterwards.
                            for (Transaction txinfo : selectedScheduledTransactions) {
                                txinfo.setTransactionGroup(ctl.openTransactionGroup);
                                txinfo.setTransactionGroupId(ctl.openTransactionGroup.getId().intValue());
                                ctl.openTransactionGroup.addTransaction(txinfo);
                                WSDMClientActivity.getDatabase().getTransactionManager().save(txinfo);
                            }

                            WSDMClientActivity.getDatabase().getTransactionGroupManager().save(ctl.openTransactionGroup);
                            // The controller is handed the existing partial transaction, not one
                            // of the ticked ones.
                            ctl.onWorkOrderSelected(existingTransaction);
                        }
                    }

                    scheduleListNop = 5;

                }
            });

        } else
            availablePartialTransactions = new ArrayList<>();

        Spinner dockSpinner = (Spinner) result.findViewById(com.tordavan.wsdm.client.R.id.schedule_list_dock);
        dockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the "All" label, so it maps to a null dock; position n maps to
                // docks index n - 1, for example position 2 selects the dock at index 1.
                dock = position > 0 ? distributionCenter.getDocks().get(position - 1) : null;
                // filter() is the only path that loads rows, and onCreateView never calls it
                // directly, so loading depends on this listener or on the date picker.
                filter();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        // "All" goes first, which offsets every dock label by one from its index in getDocks().
        List<String> dockLabels = new ArrayList<>();
        dockLabels.add(getString(com.tordavan.wsdm.client.R.string.all));
        for (Dock dock : distributionCenter.getDocks()) {
            dockLabels.add(dock.getName());
        }
        dockSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, dockLabels));

        View datePickerButton = result.findViewById(com.tordavan.wsdm.client.R.id.schedule_list_date);
        datePickerButton.setOnClickListener(new DateClickListener());
        dateView = (TextView) result.findViewById(com.tordavan.wsdm.client.R.id.schedule_list_date_value);
        // The date field starts at the time the fragment was created.
        dateView.setText(dateFormat.format(date));

        filterView = (EditText) result.findViewById(com.tordavan.wsdm.client.R.id.schedule_list_filter);
        filterView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            // Runs on each keystroke; refilter only re-scans rows already loaded, with no
            // persister call.
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                filterString = charSequence.toString();
                refilter();
            }

            public void afterTextChanged(Editable editable) {}
        });

        filterClearButton = result.findViewById(com.tordavan.wsdm.client.R.id.schedule_list_filterclear);
        filterClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clearing the text fires onTextChanged, which already sets filterString to empty
                // and calls refilter, before resetFilterString calls refilter again.
                resetFilterString();
            }
        });

        newtransactionButton = result.findViewById(R.id.schedule_list_newtransaction);
        newtransactionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                scheduleListNop = 3;
                Transaction selectedTransaction = null;

                // Only the first selected transaction is used
                if (selectedScheduledTransactions.size() > 0) {
                    // Selections are held in a HashSet, whose iteration order is unspecified, so
                    // the transaction picked here is not necessarily the one ticked first.
                    for (Transaction tselected : selectedScheduledTransactions) {
                        selectedTransaction = tselected;
                        break;
                    }
                }

                if (selectedTransaction != null) {
                    Service service = selectedTransaction.getService();
                    // Without a service, or without a controller instance, the click does nothing.
                    if (service != null) {
                        WorkOrderFragmentController ctl = WorkOrderFragmentController.getInstance();
                        if (ctl != null) {
                            ctl.openTransactionGroup = new TransactionGroup();
                            ctl.openTransactionGroup.setShiftSessionId(ctl.getShiftSession().getId().intValue());
                            // getId() is read right after this save, so the save must leave the
                            // group with a non-null id, or intValue() on the next line throws.
                            WSDMClientActivity.getDatabase().getTransactionGroupManager().save(ctl.openTransactionGroup);
                            selectedTransaction.setTransactionGroup(ctl.openTransactionGroup);
                            selectedTransaction.setTransactionGroupId(ctl.openTransactionGroup.getId().intValue());
                            ctl.openTransactionGroup.addTransaction(selectedTransaction);
                            WSDMClientActivity.getDatabase().getTransactionManager().save(selectedTransaction);
                            // The group is saved a second time once it contains the transaction.
                            WSDMClientActivity.getDatabase().getTransactionGroupManager().save(ctl.openTransactionGroup);
                            // The new group joins the shared group list only when it is not
                            // already there.
                            TransactionGroup.addToListIfNotExist(ShiftActivity.allTransactionGroupsList, ctl.openTransactionGroup);

                            // The controller receives a fresh list holding just this one
                            // transaction.
                            ctl.addedScheduledTransactions = new ArrayList<>();
                            ctl.addedScheduledTransactions.add(selectedTransaction);
                            ctl.onWorkOrderSelected(selectedTransaction);
                        }
                    }
                }
                scheduleListNop = 5;
            }
        });
        // Disabled until a row click produces exactly one tick.
        newtransactionButton.setEnabled(false);

        combineAsNewButton = result.findViewById(R.id.schedule_list_combinenew);
        combineAsNewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                scheduleListNop = 3;
                Transaction selectedTransaction = null;
                // With fewer than two ticks the click does nothing.
                if (selectedScheduledTransactions.size() >= 2) {
                    WorkOrderFragmentController ctl = WorkOrderFragmentController.getInstance();
                    if (ctl != null) {
                        ctl.addedScheduledTransactions = new ArrayList<>();
                        for (Transaction tselected : selectedScheduledTransactions) {
                            // The first transaction in set iteration order is the one whose
                            // service is checked and the one handed to the controller.
                            if (selectedTransaction == null) {
                                selectedTransaction = tselected;
                            }
                            ctl.addedScheduledTransactions.add(tselected);
                        }

                        Service service = selectedTransaction.getService();
                        // Only that first transaction's service is checked; if it is null,
                        // addedScheduledTransactions has already been replaced but no group is
                        // created.
                        if (service != null) {
                            ctl.openTransactionGroup = new TransactionGroup();
                            ctl.openTransactionGroup.setShiftSessionId(ctl.getShiftSession().getId().intValue());
                            WSDMClientActivity.getDatabase().getTransactionGroupManager().save(ctl.openTransactionGroup);
                            // Each transaction gets the new group and its id, is added to it and
                            // saved; the group is saved again after the loop.
                            for (Transaction txinfo : ctl.addedScheduledTransactions) {
                                txinfo.setTransactionGroup(ctl.openTransactionGroup);
                                txinfo.setTransactionGroupId(ctl.openTransactionGroup.getId().intValue());
                                ctl.openTransactionGroup.addTransaction(txinfo);
                                WSDMClientActivity.getDatabase().getTransactionManager().save(txinfo);
                            }
                            WSDMClientActivity.getDatabase().getTransactionGroupManager().save(ctl.openTransactionGroup);
                            TransactionGroup.addToListIfNotExist(ShiftActivity.allTransactionGroupsList, ctl.openTransactionGroup);

                            ctl.onWorkOrderSelected(selectedTransaction);
                        }
                    }

                    scheduleListNop = 5;
                }
            }
        });
        combineAsNewButton.setEnabled(false);

        combineWithExistingButton = result.findViewById(R.id.schedule_list_combineexisting);
        combineWithExistingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A new dialog is built on every click, around the shared partial-transaction list
                // view.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true);
                builder.setTitle("CHOOSE AVAILABLE TRANSACTION");
                builder.setMessage("My Instructions, maybe");
                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        });
                builder.setView(null);
                // A view can have only one parent, so the shared list view is removed from the
                // previous dialog's container before it is attached again.
                if (partialTransactionListView.getParent() != null)
                    ((ViewGroup) partialTransactionListView.getParent()).removeView(partialTransactionListView);
                builder.setView(partialTransactionListView);

                // Any dialog still open from an earlier click is closed before the new one
                // replaces it.
                if (partialTransactionListDialog != null) {
                    partialTransactionListDialog.dismiss();
                    partialTransactionListDialog = null;
                }
                partialTransactionListDialog = builder.create();
                partialTransactionListDialog.show();

            }
        });
        combineWithExistingButton.setEnabled(false);

        return result;
    }

    public void setWorkOrderFragmentController(WorkOrderFragmentController wfc) {
        this.workOrderFragmentController = wfc;
    }

    public void setTransactionPersister(TransactionPersister transactionPersister) {
        this.transactionPersister = transactionPersister;
    }

    public void setDataPointPersister(DataPointPersister dataPointPersister) {
        this.dataPointPersister = dataPointPersister;
    }

    public void setServiceDataPointPersister(TransactionServiceDataPointPersister serviceDataPointPersister) {
        this.serviceDataPointPersister = serviceDataPointPersister;
    }

    public void setJobDataPointPersister(TransactionJobDataPointPersister jobDataPointPersister) {
        this.jobDataPointPersister = jobDataPointPersister;
    }

    public void setDistributionCenter(DistributionCenter distributionCenter) {
        this.distributionCenter = distributionCenter;
    }

    public void setShiftSession(ShiftSession shiftSession) {
        this.shiftSession = shiftSession;
    }

    /**
     * Each call starts a new background load, which reads the current dock and date when it runs.
     */
    private void filter() {
        FilterBackgroundTask backgroundTask = new FilterBackgroundTask(this);
        backgroundTask.execute();
    }

    public void resetFilterString() {
        filterView.setText("");
        refilter();
    }

    /**
     * Rebuilds filteredScheduledTransactions and the label cache from scheduledTransactions. A
     * transaction needs a service and a job; with filter text it also needs a PO-number service
     * data point whose value contains the text. For example, the filter "45" matches the PO value
     * "A4512" but not "4-5".
     */
    private void refilter() {
        filteredScheduledTransactions.clear();
        scheduledTransactionServiceLabels.clear();
        List<Transaction.ServiceDataPoint> serviceDataPointList = new ArrayList<>();

        for (Transaction txinfo : scheduledTransactions) {
            // Service data points are gathered from the shared static list before the service and
            // job check, so skipped transactions are scanned too.
            serviceDataPointList = txinfo.getAllServiceDataPointsFromThisTransaction(ShiftActivity.allTransactionServiceDataPoints);

            if (txinfo.getService() == null || txinfo.getJob() == null)
                continue;

            boolean matched = true;

            if (filterString.length() > 0) {
                matched = false;
                Long txinfoid = txinfo.getId();
                // With no PO-number data point configured, this id stays null and no data point
                // can match.
                Long ponumberDataPointID = ponumberDataPoint != null ? ponumberDataPoint.getId() : null;
                for (Transaction.ServiceDataPoint tsdp : serviceDataPointList) {
                    // A data point counts only if it belongs to this transaction and is the
                    // PO-number data point.
                    if (tsdp.getTransactionId() == txinfoid.longValue() &&
                            ponumberDataPointID != null && tsdp.getDataPointId() == ponumberDataPointID.longValue()) {
                        String tsdpString = tsdp.getValue();
                        // contains is a case-sensitive substring test, and one matching data point
                        // is enough.
                        if (tsdpString.contains(filterString))
                            matched = true;
                    }
                }
            }

            if (matched) {
                filteredScheduledTransactions.add(txinfo);
                // The label is cached here because getView reads row labels from this map instead
                // of recomputing them.
                scheduledTransactionServiceLabels.put(txinfo, txinfo.getServiceDisplayLabel());
            }
        }
        scheduleAdapter.notifyDataSetChanged();

    }

    /**
     * Static, holding the fragment only through a WeakReference, so a pending load does not keep a
     * destroyed fragment alive.
     */
    public static class FilterBackgroundTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<ScheduleListFragment> activityReference;
        private String progressMessage;
        /**
         * Filled on the background thread and handed over to the fragment in onPostExecute.
         */
        private List<Transaction> loaded = new ArrayList<>();

        public FilterBackgroundTask(ScheduleListFragment activity) {
            this(activity, null);
        }

        public FilterBackgroundTask(ScheduleListFragment activity, String progressMessage) {
            this.activityReference = new WeakReference<>(activity);
            // The default message is read from the fragment here, so the fragment must be attached
            // when the task is constructed.
            this.progressMessage = TextUtils.isEmpty(progressMessage) ? activityReference.get().getString(com.tordavan.wsdm.client.R.string.progress_working) : progressMessage;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The rows are loaded into this task's own list. onPostExecute moves them into
            // scheduledTransactions on the UI thread, where refilter iterates that field.
            ScheduleListFragment fragment = activityReference.get();
            if (fragment == null)
                return false;
            // The fragment's dock and date are read when the task runs, not when it is
            // constructed, so the latest picker and spinner values are used.
            loaded.addAll(fragment.transactionPersister.filterScheduledTransactions(
                            fragment.shiftSession, ShiftActivity.allTransactionGroupsList, ShiftActivity.allTransactionsList,
                            ShiftActivity.allDataPointsList, ShiftActivity.allTransactionServiceDataPoints, fragment.dock, fragment.date));

            for (Transaction transaction : loaded) {
                // Each loaded transaction caches its own service data points in
                // currentServiceDataPoints.
                transaction.currentServiceDataPoints = transaction.getAllServiceDataPointsFromThisTransaction(ShiftActivity.allTransactionServiceDataPoints);
            }

            // Ordering uses Transaction's natural ordering, and the adapter shows the rows in that
            // order.
            Collections.sort(loaded);
            Dialogs.hideProgress(fragment.getActivity());

            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress indicator appears before the background work starts, with either the
            // given message or the default one.
            Dialogs.showProgress(activityReference.get().getActivity(), progressMessage);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // If the fragment has been collected, the loaded rows are discarded. Otherwise clear
            // and addAll keep the same list object, and refilter rebuilds the visible rows. This
            // runs whatever doInBackground returned.
            ScheduleListFragment fragment = activityReference.get();
            if (fragment != null) {
                fragment.scheduledTransactions.clear();
                fragment.scheduledTransactions.addAll(loaded);
                fragment.refilter();
            }
        }
    }

    /**
     * An inner, non-static class, because it writes the fragment's date and dateView.
     */
    private class DateClickListener implements View.OnClickListener {
        public void onClick(View view) {
            Calendar calendar = Calendar.getInstance();
            // The picker opens at the currently selected date.
            calendar.setTime(date);

            DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // DatePicker reports months zero-based, the same convention as the
                    // Calendar.MONTH value used to seed it, so March arrives as 2.
                    date = DateUtils.setDate(date, year, month, day);
                    dateView.setText(dateFormat.format(date));
                    // A new date means a new load, not just a refilter.
                    filter();
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
    }

    /**
     * Uses instance vars, so must be an inner class.
     */
    private class ScheduleAdapter extends ArrayAdapter<Transaction> {

        /**
         * Resource id 0 is passed because getView inflates its own row layout rather than using
         * the adapter's default one.
         */
        public ScheduleAdapter(Context context, List<Transaction> transactions) {
            super(context, 0, transactions);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Transaction transaction = getItem(position);
            // A recycled row is reused, and every field below is reset, so no state leaks from a
            // previous position.
            if (null == convertView) {
                convertView = LayoutInflater.from(getContext()).inflate(com.tordavan.wsdm.client.R.layout.list_item_schedule, parent, false);
            }

            CheckBox checkBox = (CheckBox) convertView.findViewById(com.tordavan.wsdm.client.R.id.list_item_schedule_checkbox);
            TextView service = (TextView) convertView.findViewById(com.tordavan.wsdm.client.R.id.list_item_schedule_service);
            TextView price = (TextView) convertView.findViewById(com.tordavan.wsdm.client.R.id.list_item_schedule_price);
            TextView date = (TextView) convertView.findViewById(com.tordavan.wsdm.client.R.id.list_item_schedule_date);

            // The tick is derived from the selection set on each draw, so the set remains the
            // single source of truth.
            checkBox.setChecked(selectedScheduledTransactions.contains(transaction));
            checkBox.setFocusable(false);   // Set checkbox focus to false when user selects the whole row which in turn marks in the checkbox
            checkBox.setFocusableInTouchMode(false); // Set checkbox focus to false in touch mode

            // Reads the label cached by refilter instead of computing it for each draw.
            String tstr = scheduledTransactionServiceLabels.get(transaction);
            service.setText(tstr);
            price.setText(transaction.getPriceLabel(distributionCenter));
            // Uses the fragment's M/d/yyyy format, which does not zero-pad the month or day.
            date.setText(dateFormat.format(transaction.getTimeIn()));

            return convertView;
        }
    }

    private TextView dateView;
    private EditText filterView;
    private View filterClearButton;
    /**
     * Uses the default locale; the month and day are not zero-padded.
     */
    private DateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");
    /**
     * The full result of the latest load; onPostExecute replaces its contents.
     */
    private List<Transaction> scheduledTransactions = new ArrayList<>();
    /**
     * Backs the schedule adapter, so it is only ever mutated in place.
     */
    private List<Transaction> filteredScheduledTransactions = new ArrayList<>();
    private List<Transaction> availablePartialTransactions = new ArrayList<>();
    /**
     * refilter never touches this set, so rows hidden by the text filter stay ticked and are still
     * included by the action buttons.
     */
    private Set<Transaction> selectedScheduledTransactions = new HashSet<>();
    private ScheduleAdapter scheduleAdapter;
    /**
     * Keyed by transaction, filled in refilter and read in getView.
     */
    private Map<Transaction, String> scheduledTransactionServiceLabels = new HashMap<>();
    /**
     * Initialised to the time of creation; the date picker replaces it.
     */
    private Date date = new Date();
}
