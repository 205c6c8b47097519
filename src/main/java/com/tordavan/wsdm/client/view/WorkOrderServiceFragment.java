/*
 * Shows a grid of services, each drawn as an icon file from disk with its name, and reports the
 * user's pick or cancellation to a listener. The static factory passes in the listener,
 * transaction and service list through setters. onCreateView then wraps that same list in the
 * adapter, so a clicked grid position indexes straight back into it. onDetach drops all three
 * references, so a fragment reused after detaching needs its setters called again before its view
 * is rebuilt.
 */
package com.tordavan.wsdm.client.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WorkOrderFragmentController;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WorkOrderServiceFragment extends Fragment {
	private WorkOrderServiceFragmentListener listener;
	private Transaction transaction;
	private List<Service> services;
	private GridView iconGrid;
	
	public static WorkOrderServiceFragment newInstance(WorkOrderServiceFragmentListener listener, Transaction transaction, List<Service> services) {
		WorkOrderServiceFragment result = new WorkOrderServiceFragment();
		result.setListener(listener);
		result.setTransaction(transaction);
		result.setServices(services);
		return result;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// This shared static value on ShiftActivity is set each time the view is built, not when
		// the fragment resumes.
		ShiftActivity.currentActiveFragment = 15;
		final View root = inflater.inflate(R.layout.fragment_work_order_service, container, false);
		iconGrid = (GridView) root.findViewById(R.id.work_order_service_icons);
		// A null list becomes an empty one so the adapter and click handler never see null; the
		// grid then just shows no items.
		if (services == null)
			services = new ArrayList<>();
		iconGrid.setAdapter(new ServiceIconAdapter(getContext(), services));
		iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position can index services directly because the adapter was built over this
				// same list instance.
				listener.onWorkOrderServiceSelected(services.get(position));
			}
		});
		Button button = (Button) root.findViewById(R.id.work_order_service_cancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCancelWorkOrderServiceRequest();
			}
		});
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
        // Hides the progress bar held by the controller singleton each time this screen comes back
        // to the foreground.
        WorkOrderFragmentController.getInstance().pgsBar.setVisibility(View.GONE);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Releases the references once the fragment leaves its host, so nothing here points back
		// at the listener after detach.
		this.listener = null;
		this.transaction = null;
		this.services = null;
	}

	public void setListener(WorkOrderServiceFragmentListener listener) {
		this.listener = listener;
	}
	
	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	public void setServices(List<Service> services) {
		this.services = services;
	}

	public interface WorkOrderServiceFragmentListener {
		void onCancelWorkOrderServiceRequest();
		
		void onWorkOrderServiceSelected(Service selected);
	}

	private class ServiceIconAdapter extends ArrayAdapter<Service> {
		public ServiceIconAdapter(Context context, List<Service> services) {
			// Resource id 0 is passed because getView below inflates its own grid item layout
			// instead of using ArrayAdapter's default view.
			super(context, 0 , services);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Service service = getItem(position);
			// A recycled cell is reused as given and only a missing one is inflated; both paths
			// rebind the image and text below, so no stale content from another service remains.
			if(convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_work_order_service, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.work_order_service_icon_image);
			TextView text = (TextView) convertView.findViewById(R.id.work_order_service_icon_text);
			String imagePath = Utils.getIconPath(getContext(), service);
			// The icon is decoded only if its file exists on disk. Otherwise the image view is
			// cleared.
			if(new File(imagePath).exists()) {
				image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
			} else {
				image.setImageDrawable(null);
			}
			text.setText(service.getName());
			return convertView;
		}
	}
}
