package com.tordavan.android.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.tordavan.android.ui.Dialogs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Provides functionality for establishing bluetooth connections.
 * 
 */
public class BluetoothConnectionManager {
	/**
	 * Request code passed to startActivityForResult when the user is asked to turn bluetooth on;
	 * the hosting activity receives it in onActivityResult.
	 */
	public static final int REQUEST_CODE_START_BLUETOOTH = 50;

	private BluetoothSocket lastSocket;
	private BluetoothDevice lastPairedDevice;
	private Activity activity;
	private BluetoothAdapter adapter;
	private BroadcastReceiver bluetoothDiscoveryBroadcastReceiver;
	private BroadcastReceiver bluetoothPairingBroadcastReceiver;
	/**
	 * Filled from the adapter only when bluetooth is already on at construction; after that,
	 * devices are added only through the PIN pairing receiver.
	 */
	private Set<BluetoothDevice> bondedDevices;
	private Set<BluetoothDevice> availableDevices;

	/**
	 * Constructor.
	 * 
	 * @param activity Activity to use for bluetooth service.
	 */
	public BluetoothConnectionManager(Activity activity) {
		BluetoothManager bluetoothManager;
		
		this.activity = activity;
		bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		this.adapter = bluetoothManager.getAdapter();
		this.bondedDevices = new HashSet<BluetoothDevice>();
		this.availableDevices = new HashSet<BluetoothDevice>();

		if (activity == null) {
			throw new NullPointerException("An activity is required for BluetoothConnection.");
		}
		// When bluetooth is off, the user is only asked to enable it, and the bonded set stays
		// empty; it is not refilled after bluetooth is turned on later.
		if (this.adapter != null) {
			if (!isBluetoothOn()) {
				activateBluetooth();
			}
			else {
				this.bondedDevices.addAll(this.adapter.getBondedDevices());
			}
		}
		else {
			Dialogs.showAlert(this.activity, "Operation Failed", "This device does not support bluetooth!");
			Log.e(getClass().getSimpleName(), "Bluetooth not supported!");
		}
	}

	
	/**
	 * Pairs the bluetooth device.
	 * 
	 * @param device The device to pair.
	 * 
	 * @return The result of {@link BluetoothDevice#createBond()}.
	 */
	public boolean pair(BluetoothDevice device) {
		return pair(device, null, null);
	}

	/**
	 * Pairs the bluetooth device using a super secret passphrase.
	 * 
	 * @param device The device to pair.
	 * @param pin The super secret PIN.
	 * @param listener Notified when the device is paired with the PIN. Can be <code>null</code>.
	 * 
	 * @return The result of {@link BluetoothDevice#createBond()}.
	 */
	public boolean pair(final BluetoothDevice device, final byte[] pin, final DevicePairingListener listener) {
		// The pairing receiver is installed only when both a non-empty PIN and a listener are
		// given. Any other call removes a receiver left from an earlier PIN pairing, so at most
		// one is ever registered.
		if (pin != null && pin.length > 0 && listener != null) {
			// An existing receiver is kept as is, so the PIN and listener captured by the first
			// registration stay in use for later calls until the receiver is removed.
			if (bluetoothPairingBroadcastReceiver == null) {
				bluetoothPairingBroadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
							BluetoothDevice device;
							int type;
							
							device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
							type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
							// Only PIN-variant requests are answered here; other variants are
							// logged and the broadcast is not aborted, so other receivers still
							// get them.
							if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
	                			if (device.setPin(pin)) {
	                				bondedDevices.add(device);
	    							listener.onPaired(device);
	    							// Aborting the ordered broadcast keeps lower-priority
	    							// receivers from also handling this pairing request.
	    							this.abortBroadcast();
	                			}
	                			else {
	                				Log.e(getClass().getSimpleName(), "Unabled to set pin on bluetooth device.");
	                			}
							}
							else {
								Log.e(getClass().getSimpleName(), "Expected PIN pairing request type.");
							}
						}
					}

				};

				IntentFilter filter;

				filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
				// Highest priority so this receiver sees the ordered pairing broadcast before
				// others and can abort it.
				filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
				activity.registerReceiver(bluetoothPairingBroadcastReceiver, filter);
			}
		}
		else if (bluetoothPairingBroadcastReceiver != null) {
			activity.unregisterReceiver(bluetoothPairingBroadcastReceiver);
			bluetoothPairingBroadcastReceiver = null;
		}

		// createBond reports whether bonding started, not whether it finished; with a PIN,
		// completion is signalled through the receiver and listener.
		return device.createBond();
	}

	/**
	 * Connects to the bluetooth server at the device.
	 * 
	 * @param device Device to connect to.
	 * @param listener Called when a connection is established or when failed.
	 */
	public void connect(BluetoothDevice device, DeviceConnectionListener listener) {
		connect(device, null, listener);
	}
	
	/**
	 * Connects to the bluetooth server at the device using a super secret passphrase.
	 * 
	 * @param device Device to connect to.
	 * @param pin The super secret PIN.
	 * @param listener Called when a connection is established or when failed.
	 */
	public void connect(final BluetoothDevice device, final byte[] pin, final DeviceConnectionListener listener) {
		if (device != null) {
			// Unbonded devices are paired first; the pairing listener connects once the PIN is
			// accepted.
			if (!bondedDevices.contains(device)) {
				pair(device, pin, new DevicePairingListener() {
					@Override
					public void onPaired(BluetoothDevice device) {
						listener.onConnected(connectToPairedDevice(device));
					}
				});
				if (pin != null && pin.length > 0) {
					return;
				}
			}
			else if (pin != null) {
				if (pin != null && pin.length > 0) {
        			if (!device.setPin(pin)) {
        				Log.e(getClass().getSimpleName(), "Unabled to set pin on bluetooth device.");
        			}
				}
			}
			
			listener.onConnected(connectToPairedDevice(device));
		};
	}
	
	/**
	 * @param listener Monitors bluetooth device discovery.
	 */
	public void discoverBluetoothDevices(final DeviceDiscoveryListener listener) {
		if (listener != null) {
			// The receiver is registered once; the listener captured at that point keeps receiving
			// events on later calls.
			if (bluetoothDiscoveryBroadcastReceiver == null) {
				bluetoothDiscoveryBroadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String action;

						action = intent.getAction();
						if (action.equals(BluetoothDevice.ACTION_FOUND)) {
							BluetoothDevice device;

							device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
							// The set is never cleared, so it accumulates devices across all
							// discoveries.
							availableDevices.add(device);
							listener.onDeviceDiscovered(device);
						}
						else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
							listener.onDeviceDiscoveryFinished(availableDevices);
						}
					}

				};

				IntentFilter filter;

				filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				this.activity.registerReceiver(bluetoothDiscoveryBroadcastReceiver, filter);
			}

			// Any running scan is cancelled first so a fresh discovery starts.
			this.adapter.cancelDiscovery();
			this.adapter.startDiscovery();
		}
	}
	
	/**
	 * Receivers registered against the activity must be unregistered before the activity is
	 * destroyed, or the platform reports a leaked receiver.
	 */
	public void destroy() {
		if (bluetoothDiscoveryBroadcastReceiver != null) {
			this.activity.unregisterReceiver(bluetoothDiscoveryBroadcastReceiver);
		}
		if (bluetoothPairingBroadcastReceiver != null) {
			this.activity.unregisterReceiver(bluetoothPairingBroadcastReceiver);
		}
	}
	
	/**
	 * @return <code>true</code>, if bluetooth is on; <code>false</code> otherwise.
	 */
	private boolean isBluetoothOn() {
		return this.adapter.isEnabled();
	}

	/**
	 * @return The device's bluetooth adapter.
	 */
	public BluetoothAdapter getAdapter() {
		return this.adapter;
	}

	/**
	 * @return The last paired bluetooth socket.
	 */
	public BluetoothSocket getLastPairedSocket() {
		return lastSocket;
	}

	/**
	 * @return The last paired device.
	 */
	public BluetoothDevice getLastPairedDevice() {
		return this.lastPairedDevice;
	}
	
	/**
	 * @return The list of bonded (paired) devices.
	 */
	public List<BluetoothDevice> getBondedDevices() {
		// Returns a copy, so callers cannot change the internal set.
		return new ArrayList<BluetoothDevice>(bondedDevices);
	}
	
	/**
	 * Returns the live set that discovery keeps adding to.
	 */
	public Set<BluetoothDevice> getAvailableDevices() {
		return this.availableDevices;
	}

	/**
	 * Asks the user to turn on bluetooth.
	 */
	private void activateBluetooth() {
		if (!this.adapter.isEnabled())   {
			Intent turnOn;

			turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			this.activity.startActivityForResult(turnOn, REQUEST_CODE_START_BLUETOOTH);
		}
	}

	/**
	 * Connects to a paired bluetooth device.
	 *
	 * @param device To be connected to.
	 *
	 * @return The connected socket, or <code>null</code> on failure.
	 */
	private BluetoothSocket connectToPairedDevice(BluetoothDevice device) {
		BluetoothSocket result;
		boolean success;
		
		result = null;
		success = true;
		// An ongoing discovery scan slows RFCOMM connection setup, so it is cancelled before
		// connecting.
		this.adapter.cancelDiscovery();
		// Only one socket is kept open. The previous one is closed first, and if closing fails, no
		// new connection is tried and null is returned.
		if (this.lastSocket != null)   {
			try {
				this.lastSocket.close();
			}
			catch (IOException e) {
				success = false;
				Log.e(getClass().getSimpleName(), "Failed to close bluetooth connection.", e);
			}
		}
		if (success)   {
			try {
				// The first service UUID the device reports is used as the RFCOMM service record.
				if (device.getUuids() == null || device.getUuids().length == 0) {
					throw new IOException("No service UUID available for bluetooth device.");
				}
				UUID uuid = device.getUuids()[0].getUuid();
				this.lastSocket = device.createRfcommSocketToServiceRecord(uuid);
				// connect() blocks until the connection succeeds or fails, so every connect(...)
				// caller blocks as well.
				this.lastSocket.connect();
				// Updated only after a successful connect.
				this.lastPairedDevice = device;
				result = this.lastSocket;
			}
			catch (IOException e) {
				Log.e(getClass().getSimpleName(), "Failed to establish bluetooth connection.", e);
				try {
					if (this.lastSocket != null) {
						this.lastSocket.close();
					}
				}
				catch (IOException e1) {
					Log.e(getClass().getSimpleName(), "Failed to close bluetooth connection.", e1);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Handles device discovery.
	 * 
	 */
	public static interface DeviceDiscoveryListener {
		public void onDeviceDiscovered(BluetoothDevice device);
		
		/**
		 * Receives the live accumulated set, including devices found by earlier scans.
		 */
		public void onDeviceDiscoveryFinished(Set<BluetoothDevice> availableDevices);
	}
	
	/**
	 * Handles device pairing.
	 * 
	 */
	public static interface DevicePairingListener {
		public void onPaired(BluetoothDevice device);
	}
	
	/**
	 * Handles device connection.
	 * 
	 */
	public static interface DeviceConnectionListener {
		public void onConnected(BluetoothSocket socket);
	}
}
