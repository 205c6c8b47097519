/*
 * Lists a shift's transactions as work orders. Each row shows the service name, the charge (the
 * override charge when positive), two control-sheet values and a completion icon. Tapping a row
 * reports its transaction to the listener. The add button resets the controller's
 * addedScheduledTransactions and, when scheduled transactions exist, asks whether to pick from the
 * schedule list or start a new work order. The listener and list are set through newInstance and
 * cleared in onDetach.
 */
package com.tordavan.wsdm.client.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.WorkOrderFragmentController;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderListFragment extends Fragment
{
	public interface WorkOrderFragmentListener
	{
		void onAddWorkOrder();
		void onWorkOrderSelected(Transaction transaction);
        void onScheduleListRequested();
	}

	private List<Transaction> transactions;
	private ListView workOrderList;
	private WorkOrderListAdapter workOrderAdapter;
	private WorkOrderFragmentListener listener;

	public static WorkOrderListFragment newInstance(WorkOrderFragmentListener listener,
                                                    List<Transaction> transactions)
	{
		WorkOrderListFragment fragment = new WorkOrderListFragment();
		fragment.setListener(listener);
		fragment.setTransactions(transactions);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ShiftActivity.currentActiveFragment = 13;

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_work_order_list, container, false);

		workOrderList = (ListView) rootView.findViewById(R.id.work_order_list);
		// A null list is replaced with an empty one so the adapter can be built and the empty view
		// shows.
		if (transactions == null)
			transactions = new ArrayList<>();
		workOrderAdapter  = new WorkOrderListAdapter(getActivity(), transactions);
		workOrderList.setAdapter(workOrderAdapter);

		View emptyView = rootView.findViewById(R.id.work_order_list_empty);
		workOrderList.setEmptyView(emptyView);

		workOrderList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Position indexes the same list the adapter wraps, so it maps directly to the
				// tapped transaction.
				listener.onWorkOrderSelected(transactions.get(position));
			}
		});

		View addButton = rootView.findViewById(R.id.work_order_add);
		addButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View view)
            {
                WorkOrderFragmentController ctl = WorkOrderFragmentController.getInstance();

                if(ctl != null)
                {
                    // Each add press starts the controller's list of added scheduled transactions
                    // empty, if a controller instance exists.
                    ctl.addedScheduledTransactions = new ArrayList<>();
                }

                // The choice dialog appears only when the static schedule list is non-empty;
                // otherwise a new work order is requested at once.
                if(ShiftActivity.allScheduledTransactionsList != null && ShiftActivity.allScheduledTransactionsList.size() > 0)
                {
                    new AlertDialog.Builder(WorkOrderListFragment.this.getActivity(), R.style.AlertDialogTheme)
                            .setTitle("New Transaction")
                            .setMessage("Would you like to select transaction form the list of scheduled transactions?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    listener.onScheduleListRequested();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    listener.onAddWorkOrder();
                                }
                            })
                            .show();
                }
                else
                    listener.onAddWorkOrder();
            }
        });

		return rootView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// After detach, listener and transactions are null, so setListener and setTransactions
		// must run again before the view is rebuilt.
		listener = null;
		transactions = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Hides any open keyboard and sets the window to keep soft input hidden while this list
		// shows.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public void setListener(WorkOrderFragmentListener listener)
	{
		this.listener = listener;
	}

	public void setTransactions(List<Transaction> transactions)
	{
		this.transactions = transactions;
	}

    /**
     * which selects Display1, Display2 or Display3 of the service; any other value leaves the id
     * at -1. A negative id skips the lookup and returns "-", as does finding no matching point.
     * Example: Display2 = 17 and a point with id 17 and value "3.5" gives which = 1 the result
     * "3.5". txinfo must have a service, which the caller checks.
     */
    private String GetControlSheetValue(Transaction txinfo, int which, List<Transaction.ServiceDataPoint> sdps)
    {
        String retval = "-";
        int displayDataPointId = -1;
        switch(which)
        {
            case 0:
                displayDataPointId = txinfo.getService().getDisplay1();
                break;
            case 1:
                displayDataPointId = txinfo.getService().getDisplay2();
                break;
            case 2:
                displayDataPointId = txinfo.getService().getDisplay3();
                break;
            default:
                break;
        }

        if(displayDataPointId >= 0)
        {
            for (Transaction.ServiceDataPoint sdp : sdps)
            {
                int dataPointId = sdp.getDataPointId();
                if (displayDataPointId == dataPointId) {
                    retval = sdp.getValue();
                    break;
                }
            }
        }
        return retval;
    }

	private class WorkOrderListAdapter extends ArrayAdapter<Transaction>
	{
		public WorkOrderListAdapter(Context context, List<Transaction> objects)
		{
			super(context, 0, objects);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Transaction transaction = this.getItem(position);

			if (convertView == null)
			{
				convertView = LayoutInflater.from(getContext()).inflate(R.layout
						.list_item_work_order, parent, false);
			}

			ImageView status = (ImageView) convertView.findViewById(R.id.work_order_item_status);
			TextView typeLabel = (TextView) convertView.findViewById(R.id.work_order_item_type);
			TextView dataPoint1Label = (TextView) convertView.findViewById(R.id.work_order_item_label1);
            TextView dataPoint2Label = (TextView) convertView.findViewById(R.id.work_order_item_label2);
			TextView amount = (TextView) convertView.findViewById(R.id.work_order_item_amount);

			Service service = transaction.getService();
			if(service != null)
				typeLabel.setText(service.getName());

            // The override replaces the charge only when positive. Example: charge 2500 with
            // override 0 shows 2500, and with override 3000 shows 3000.
            int charge = transaction.getCharge();
            int overrideCharge = transaction.getOverrideCharge();
            if(overrideCharge > 0)
                charge = overrideCharge;

			amount.setText(Utils.formatPrice(charge, true));

            // Service data points are read from the database on every getView call for the row.
            List<Transaction.ServiceDataPoint> sdps =
                    WSDMClientActivity.getDatabase().getTransactionServiceDataPointManager().getServiceDataPoints(
                            transaction);

			// A transaction without a service shows "-" for both values.
			dataPoint1Label.setText(service != null ? GetControlSheetValue(transaction, 0, sdps) : "-");
            dataPoint2Label.setText(service != null ? GetControlSheetValue(transaction, 1, sdps) : "-");

			// INVISIBLE keeps the icon's space, so rows stay aligned whether complete or not.
			if(!transaction.isComplete())
				status.setVisibility(View.INVISIBLE);
			else
				status.setVisibility(View.VISIBLE);

			return convertView;
		}
	}
}
