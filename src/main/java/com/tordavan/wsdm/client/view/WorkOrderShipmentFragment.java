/*
 * Shows the shipment step of a work order as a data-point form and wires its cancel, next and done
 * buttons to a listener. The factory sets up the inherited form with this screen's layout, content
 * container, data-point mappings, existing values and the current transaction. It also retains the
 * instance so those settings and the listener outlast activity recreation. When the base class
 * asks to save entered values, the same list goes to the listener twice, first as service data
 * points and then as job data points.
 */
package com.tordavan.wsdm.client.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WorkOrderFragmentController;
import com.tordavan.wsdm.client.model.DataPointMapping;
import com.tordavan.wsdm.client.model.Transaction;

import java.util.Collection;
import java.util.List;

public class WorkOrderShipmentFragment extends WorkOrderDataPointFragment {
	private WorkOrderShipmentFragmentListener listener;
	
	public static WorkOrderShipmentFragment newInstance(WorkOrderShipmentFragmentListener listener,
			List<DataPointMapping> dataPointMappings, Collection<Transaction.ServiceDataPoint> serviceDataPoints, Transaction tTransaction) {
			WorkOrderShipmentFragment result = new WorkOrderShipmentFragment();
			// Retaining the instance matters because all configuration below is passed through
			// setters and fields rather than a Bundle, so a recreated fragment would lose it.
			result.setRetainInstance(true);
			result.setListener(listener);
			result.setLayoutId(R.layout.fragment_work_order_shipment);
			result.setContentViewId(R.id.work_order_shipment_content);
			result.setDataPointMappings(dataPointMappings);
			result.setDataPoints(serviceDataPoints);
			result.currentTransaction = tTransaction;
			return result;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ShiftActivity.currentActiveFragment = 16;
		Log.i(getClass().getSimpleName(), "onCreateView - entering");
		// The base class builds the view from the layout id set in newInstance, so that layout
		// must contain the three buttons looked up below.
		final View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		Button shipmentcancelbutton = (Button) rootView.findViewById(R.id.work_order_shipment_cancel);
		shipmentcancelbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(getClass().getSimpleName(), "pressed jobcancelButton");
				listener.onCancelWorkOrderShipment();
			}
		});
		Button shipmentnextbutton = (Button) rootView.findViewById(R.id.work_order_shipment_next);
		shipmentnextbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(getClass().getSimpleName(), "pressed jobnextButton");
				listener.onNextWorkOrderShipment();
			}
		});
		Button shipmentdonebutton = (Button) rootView.findViewById(R.id.work_order_shipment_done);
		shipmentdonebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("test", "pressed jobdoneButton");
				listener.onDoneWorkOrderShipment();
			}
		});
		Log.i(getClass().getSimpleName(), "onCreateView - exiting");
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
        WorkOrderFragmentController.getInstance().pgsBar.setVisibility(View.GONE);
	}

	@Override
	protected void saveDataPoints(List<DataPointValue> values) {
		// Service values are saved before job values, and false asks the job save not to replace
		// the transaction's existing jobs.
		listener.onSaveServiceDataPoints(values);
		listener.onSaveJobDataPoints(values, false);
	}

	public void setListener(WorkOrderShipmentFragmentListener listener) {
		// The same object is registered with the base class and kept here under its narrower type,
		// so both layers call one listener.
		setDataPointFragmentListener(listener);
		this.listener = listener;
	}

	public interface WorkOrderShipmentFragmentListener extends WorkOrderDataPointFragmentListener {
		void onSaveServiceDataPoints(List<DataPointValue> dataPoints);
		
		void onSaveJobDataPoints(List<DataPointValue> dataPoints, boolean replaceTransactionJobs);
		
		void onCancelWorkOrderShipment();

		void onDoneWorkOrderShipment();

		void onNextWorkOrderShipment();
	}
}
