package com.tordavan.wsdm.client;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import com.tordavan.wsdm.client.persist.SettingsManager;

import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * A paired printer on Robolectric's Bluetooth shadows, made the default printer in the settings.
 * What the app writes to its socket (the stubs/ Printer's text lines) is collected for reading back.
 */
final class BluetoothPrinter
{
	static final String NAME = "DPP-250";
	static final String ADDRESS = "00:11:22:33:44:55";
	static final int IMAGING_PRINTER = 0x0680;

	final BluetoothSocket socket;
	private final InputStream sink;
	private final StringBuffer printed = new StringBuffer();

	BluetoothPrinter() throws Exception
	{
		BluetoothDevice device = pair(NAME, ADDRESS, IMAGING_PRINTER);
		shadowOf(device).setUuids(new ParcelUuid[] { ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB") });
		TestSupport.settings()
				.putString(SettingsManager.DEFAULT_PRINTER_NAME, NAME)
				.putString(SettingsManager.DEFAULT_PRINTER_ADDRESS, ADDRESS)
				.commit();
		// The app keeps its connection in a static; each test starts without one.
		Field connection = ShiftActivity.class.getDeclaredField("printerConnection");
		connection.setAccessible(true);
		connection.set(null, null);
		// Robolectric hands out one socket per test; the app gets this same one.
		socket = device.createRfcommSocketToServiceRecord(device.getUuids()[0].getUuid());
		sink = shadowOf(socket).getOutputStreamSink();
		Thread reader = new Thread(() -> {
			byte[] buffer = new byte[1024];
			try
			{
				for (int n; (n = sink.read(buffer)) >= 0; )
				{
					printed.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
				}
			}
			catch (Exception e)
			{
				// the pipe closes with the test
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Adds a bonded device of that class to the enabled adapter's paired devices. */
	static BluetoothDevice pair(String name, String address, int deviceClass)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		return device;
	}

	/** All that was printed, once the reader has taken what was written. */
	String text() throws Exception
	{
		while (sink.available() > 0)
		{
			Thread.sleep(10);
		}
		Thread.sleep(100);
		return printed.toString();
	}

	/** A printed row as DatecsPrinter lays it out: label left, value right, 32 characters. */
	static String row(String label, String value)
	{
		return String.format("%-" + (32 - value.length()) + "s%s", label, value);
	}
}
