package com.tordavan.wsdm.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.tordavan.android.ui.Dialogs;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.persist.Database;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Screen shown while a shift is opened: it loads the ShiftActivity caches, then starts
 * ShiftNavigationActivity for the shift named by the "shiftId" extra and closes.
 */
public class LoadingActivity extends WSDMClientActivity {

    @Override
    protected void onCreateWSDMClientActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_loading);

        new LoadingBackgroundTask(this).execute();
    }

    @Override
    protected boolean isEndShiftAvailable() {
        return false;
    }

    @Override
    protected boolean isSyncAvailable() {
        return false;
    }

    private void startShiftNavigation() {
        Intent intent = new Intent(this, ShiftNavigationActivity.class);
        // The extra is passed on as the same Long.
        intent.putExtra("shiftId", getIntent().getSerializableExtra("shiftId"));
        startActivity(intent);
        finish();
    }

    /**
     * Fills the ShiftActivity caches from the database. Every list holds all rows of its table;
     * the scheduled list holds the transactions without a group, as the schedule screen lists them.
     */
    public static void handleLoadingStuff() {
        Database db = getDatabase();

        // Cleared first, so the center is read again after a sync.
        ShiftActivity.distributionCenter = null;
        ShiftActivity.getDistributionCenter();

        ShiftActivity.allDataPointsList = db.getDataPointManager().getAll();
        ShiftActivity.allTransactionsList = db.getTransactionManager().getAll();
        ShiftActivity.allTransactionGroupsList = db.getTransactionGroupManager().getAll();
        ShiftActivity.allTransactionServiceDataPoints = db.getTransactionServiceDataPointManager().getAll();
        ShiftActivity.allTransactionPaymentDataPoints = db.getTransactionPaymentDataPointManager().getAll();
        ShiftActivity.allTransactionJobDataPoints = db.getTransactionJobDataPointManager().getAll();
        ShiftActivity.allTransactionalServices = db.getServiceManager().getServices(Service.Type.Transactional);
        ShiftActivity.allJobs = db.getJobManager().getAll();
        ShiftActivity.allJobDataPointsList = db.getJobDataPointManager().getAll();
        ShiftActivity.allServiceDataPointsList = db.getServiceDataPointManager().getAll();
        ShiftActivity.allScheduledTransactionsList = db.getTransactionManager().filterScheduledTransactions(
                db.getShiftSessionManager().getOpenShift(), ShiftActivity.allTransactionGroupsList, ShiftActivity.allTransactionsList,
                ShiftActivity.allDataPointsList, ShiftActivity.allTransactionServiceDataPoints, null, null);
    }

    /**
     * The paired devices of the imaging major class (printers). Empty, never null, when there is
     * no adapter or nothing is paired.
     */
    public static List<BluetoothDevice> findBluetoothImagingDevices() {
        List<BluetoothDevice> result = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = adapter == null ? null : adapter.getBondedDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                BluetoothClass deviceClass = device.getBluetoothClass();
                if (deviceClass != null && deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    result.add(device);
                }
            }
        }
        return result;
    }

    private static class LoadingBackgroundTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<LoadingActivity> activityReference;

        public LoadingBackgroundTask(LoadingActivity activity) {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dialogs.showProgress(activityReference.get(), "Loading shift...");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            handleLoadingStuff();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            LoadingActivity activity = activityReference.get();
            if (activity != null) {
                Dialogs.hideProgress(activity);
                // Nothing is started when the screen was closed while loading.
                if (!activity.isFinishing()) {
                    activity.startShiftNavigation();
                }
            }
        }
    }
}
