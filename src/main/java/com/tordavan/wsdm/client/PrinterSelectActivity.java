/*
 * Lets the user choose a default Bluetooth printer from the devices returned by
 * LoadingActivity.findBluetoothImagingDevices. Tapping a row records its position and device and
 * enables the done button. onSave then copies that device's name and address into the cache before
 * finishing. The outcome is reported through setResult with one of the two public codes, so the
 * caller starts this activity for a result.
 */
package com.tordavan.wsdm.client;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class PrinterSelectActivity extends WSDMClientActivity
{
    /**
     * The canceled code is 0, the same value as Activity.RESULT_CANCELED, so pressing Back looks
     * the same to the caller as onCancel.
     */
    public static final int RESULT_PRINTER_CANCELED = 0;
    /**
     * onSave reports this code whether or not a row was picked.
     */
    public static final int RESULT_PRINTER_SELECTED = 1;

    /**
     * Public selection state; the position is set to -1 in onCreate, meaning nothing has been
     * picked yet.
     */
    public BluetoothDevice selectedItem;
    public int selectedItemPosition;

    @Override
    protected boolean isSyncAvailable()
    {
        return false;
    }

    @Override
    protected boolean isEndShiftAvailable()
    {
        return false;
    }

    /**
     * Holds a name and an address. toString returns the name, which is the text an ArrayAdapter
     * displays for an item.
     */
    public class FakeBluetoothDevice {

        private String name;
        private String address;

        public FakeBluetoothDevice(){}

        public FakeBluetoothDevice(String name,
                                   String address)
        {
            this.name = name;
            this.address = address;
        }

        public String getName()
        {
            return name;
        }

        public String getAddress()
        {
            return address;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    private class PrinterListAdapter extends ArrayAdapter<BluetoothDevice> {

        public PrinterListAdapter(Context context, List<BluetoothDevice> bluetoothDevices) {
            super(context, 0, bluetoothDevices);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Check if we are using a recycled view
            View listItemView = convertView;
            // Reuses convertView when the list hands back a recycled row, and inflates a new row
            // only when it is null.
            if (listItemView == null)
            {
                listItemView = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_item_work_order_work_laborer,
                        parent,
                        false);
            }

            // Return the view
            return listItemView;
        }
    }


    @Override
    protected void onCreateWSDMClientActivity(Bundle savedInstanceState)
    {
        // Set the current view
        setContentView(R.layout.activity_printer_select);

        // The device list comes from a static method on LoadingActivity. When it is empty,
        // setEmptyView shows emptyText in place of the list.
        List<BluetoothDevice> bluetoothDevices = LoadingActivity.findBluetoothImagingDevices();

        // Grab a reference to views and related objects
        final ListView listview = (ListView)findViewById(R.id.printerselect_listview);
        final TextView emptyText = (TextView)findViewById(R.id.printerselect_empty_label);
        final Button donebutton = (Button)findViewById(R.id.printerselect_donebutton);

        // Each row shows the device's toString text in the platform's single-choice row layout.
        final ArrayAdapter<BluetoothDevice> listAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_single_choice,
                bluetoothDevices);
        listview.setAdapter(listAdapter);

        listview.setEmptyView(emptyText);

        selectedItemPosition = -1;
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                selectedItemPosition = position;
                selectedItem = (BluetoothDevice)listview.getItemAtPosition(position);
                donebutton.setEnabled(true);
            }
        });
    }

    public void onSave(View view)
    {
        // Remember the selected printer as the default one
        if (selectedItemPosition >= 0 && selectedItem != null) {
            String tname = selectedItem.getName();
            String taddr = selectedItem.getAddress();
            getCache().setDefaultPrinterName(tname);
            getCache().setDefaultPrinterAddress(taddr);
        }
        setResult(RESULT_PRINTER_SELECTED);
        finish();
    }

    public void onCancel(View view)
    {
        setResult(RESULT_PRINTER_CANCELED);
        finish();
    }
}
