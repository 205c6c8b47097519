/*
 * Shows the services as a grid of icons with names and passes the tapped service to the host
 * activity, which onAttach requires to implement the listener. The list is set by the factory and
 * kept across activity recreation because the instance is retained. The adapter and the click
 * handler index the same list, so a grid position always names the same service in both.
 */
package com.tordavan.wsdm.client.view;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.util.Utils;

import java.io.File;
import java.util.List;

public class PerUnitServiceFragment extends Fragment {
    private GridView iconGrid;
    private PerUnitServiceFragmentListener listener;
    private List<Service> services;

    /**
     * Static convenience factory method
     */
    public static PerUnitServiceFragment newInstance(List<Service> services) {
        PerUnitServiceFragment result = new PerUnitServiceFragment();
        result.setRetainInstance(true);
        result.setServices(services);
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Records in ShiftActivity's static field that screen 3 is showing.
        ShiftActivity.currentActiveFragment = 3;
        View root = inflater.inflate(R.layout.fragment_per_unit_service, container, false);
        iconGrid = (GridView) root.findViewById(R.id.per_unit_service_icons);
        iconGrid.setAdapter(new ServiceIconAdapter(getContext(), services));

        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Hands the host the Service at the tapped position in the list the adapter shows.
                listener.loadPerUnitTotalTimeFragment(services.get(position));
            }
        });

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if ( context instanceof PerUnitServiceFragmentListener ) {
            listener = (PerUnitServiceFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PerUnitServiceFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is not held. A grid click after detach would find no
        // listener.
        listener = null;
    }

    public interface PerUnitServiceFragmentListener {
        void loadPerUnitTotalTimeFragment(Service item);
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    private class ServiceIconAdapter extends ArrayAdapter<Service> {
        public ServiceIconAdapter(Context context, List<Service> services) {
            // The resource id is 0 because getView inflates its own layout and the superclass view
            // creation is never used.
            super(context, 0, services);
        }

        @Override
        public @NonNull View getView(int position, View convertView, ViewGroup parent) {
            Service service = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_per_unit_service, parent, false);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.per_unit_service_icon_image);
            TextView label = (TextView) convertView.findViewById(R.id.per_unit_service_icon_text);

            // The icon location for each service is resolved through Utils.
            String iconPath = Utils.getIconPath(getContext(), service);
            File iconFile = new File (iconPath);
            // The bitmap is decoded only when the icon file exists. Otherwise the image view is
            // cleared.
            if (iconFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(iconPath);
                imageView.setImageBitmap(myBitmap);
            } else {
                // Clearing matters because a recycled view may still hold the previous service's
                // bitmap.
                imageView.setImageDrawable(null);
            }

            label.setText(service.getName());

            return convertView;
        }
    }
}
