/*
 * Lets the user pick a Bluetooth printer and hands a connected DatecsPrinter to the caller's
 * PrintHandler. showDialog first checks coarse location permission. If no printer is cached, it
 * runs discovery behind a progress indicator, merges bonded and discovered devices into one
 * chooser list, and on a pick cancels discovery and calls connect, which builds the printer once a
 * socket opens. All state is held in static fields, so the printer, connection manager, item index
 * and chooser are shared by every caller and persist between calls; once a printer is cached,
 * later calls skip discovery and go straight to onPrint.
 */
package com.tordavan.wsdm.client.view;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.tordavan.android.bluetooth.BluetoothConnectionManager;
import com.tordavan.android.ui.Dialogs;
import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.util.DatecsPrinter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DatecsPrinterDialog
{
    /**
     * The activity's permission-result callback receives this code after the request made in
     * showDialog.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 96;
    /**
     * Set only after a successful connect and never cleared here, so one connection serves every
     * later showDialog call.
     */
    private static DatecsPrinter printer;
    /**
     * Overwritten by every showDialog call, so a connection that finishes later reports the most
     * recent index to onPrint.
     */
    private static int whichItem;
    private static AlertDialog chooseDialog = null;
    private static BluetoothConnectionManager bluetoothConnection;

    public static AlertDialog showDialog(final Activity activity, final PrintHandler printHandler, int which)
    {
        chooseDialog = null;
        whichItem = which;

        if (activity != null && printHandler != null) {
            // Without the permission the method only requests it and returns; the caller has to
            // call showDialog again once it is granted.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_PERMISSIONS);
            }
            else {

                if (printer == null) {
                    bluetoothConnection = new BluetoothConnectionManager(activity);
                    if (bluetoothConnection != null) {
                    }

                    bluetoothConnection.discoverBluetoothDevices(new BluetoothConnectionManager.DeviceDiscoveryListener() {

                        @Override
                        public void onDeviceDiscovered(BluetoothDevice device) {
                        }

                        @Override
                        public void onDeviceDiscoveryFinished(Set<BluetoothDevice> discoveredDevices) {
                            Dialogs.hideProgress(activity);

                            // Starting from the bonded devices and adding the discovered ones lets
                            // the set drop duplicates, so a paired printer also seen in discovery
                            // is listed once; HashSet iteration gives no fixed order.
                            Set<BluetoothDevice> deviceSet = new HashSet<>(bluetoothConnection.getBondedDevices());
                            deviceSet.addAll(discoveredDevices);
                            final List<BluetoothDevice> foundDevices = new ArrayList<>(deviceSet);

                            if (foundDevices == null || foundDevices.isEmpty()) {
                                Dialogs.showAlert(activity, "No Printers", "Could not find any printers.");
                            }
                            else
                            {
                                if (chooseDialog == null) {
                                    // The labels are built in the same order as foundDevices, so
                                    // the index the chooser passes to onClick picks the matching
                                    // device; an unnamed device is shown by its address.
                                    String[] foundDevicesStringArray = new String[foundDevices.size()];
                                    for (int i = 0; i < foundDevices.size(); i++) {
                                        String label = foundDevices.get(i).getName();
                                        if (TextUtils.isEmpty(label)) {
                                            label = foundDevices.get(i).getAddress();
                                        }
                                        foundDevicesStringArray[i] = label;
                                    }

                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                    alertDialogBuilder.setTitle(activity.getString(R.string.dialog_print_title));
                                    alertDialogBuilder.setItems(foundDevicesStringArray, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialogInterface, int which) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialogInterface.dismiss();
                                                }
                                            });
                                            dialogInterface.dismiss();
                                            BluetoothDevice bluetoothDevice = foundDevices.get(which);
                                            // Discovery is stopped before connecting, since an
                                            // ongoing Bluetooth scan slows down connection
                                            // attempts.
                                            bluetoothConnection.getAdapter().cancelDiscovery();
                                            connect(activity, foundDevices.get(which), printHandler, activity);
                                        }
                                    });

                                    chooseDialog = alertDialogBuilder.create();

                                    // Posted to the UI thread because the dialog may only be shown
                                    // from there and the discovery callback's thread is not fixed
                                    // here.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            chooseDialog.show();
                                        }
                                    });
                                }
                            }
                        }
                    });
                    Dialogs.showProgress(activity, "Finding printers...");
                }
                else {
                    printHandler.onPrint(printer, whichItem, null);
                }
            }
        }
        return chooseDialog;
    }

    /**
     * Does nothing if no chooser has been built since the last showDialog reset the field.
     */
    public static void hideDialog(final Activity activity) {
        if (activity != null && chooseDialog != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chooseDialog.dismiss();
                }
            });
        }
    }

    /**
     * showDialog passes the same activity as both context and activity.
     */
    private static void connect(final Context context, BluetoothDevice bluetoothDevice, final PrintHandler printHandler, final Activity activity) {
        Dialogs.showProgress(activity, "Connecting to printer...");
        bluetoothConnection.connect(bluetoothDevice, new BluetoothConnectionManager.DeviceConnectionListener() {

            @Override
            public void onConnected(BluetoothSocket socket) {
                Dialogs.hideProgress(activity);
                if (socket != null) {
                    try {
                        // The printer is cached only if construction succeeds; on IOException it
                        // stays null, so the next showDialog runs discovery again.
                        printer = new DatecsPrinter(context, bluetoothConnection);
                        printHandler.onPrint(printer, whichItem, null);
                    } catch (IOException e) {
                        Log.e(this.getClass().getSimpleName(), "Failed to open connection to printer.", e);
                        try {
                            // Closing the socket keeps a printer that failed to open from holding
                            // the Bluetooth link.
                            socket.close();
                        } catch (IOException closeException) {
                            Log.e(this.getClass().getSimpleName(), "Failed to close printer socket.", closeException);
                        }
                        Dialogs.showAlert(activity, "Cannot Connect", "Could not connect to printer.");
                    }
                }
                else {
                    Dialogs.showAlert(activity, "Cannot Connect", "Could not connect to printer.");
                }
            }
        });
    }

    /**
     * This class always passes null as data.
     */
    public interface PrintHandler {
        public void onPrint(DatecsPrinter printer, int which, Object data);
    }
}
