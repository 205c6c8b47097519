/*
 * Robolectric test of choosing the default Bluetooth printer from the settings screen. The
 * settings menu starts the printer list for a result. The list shows only the paired printers, and
 * a non-printer device is left out. Picking a row enables Done, and Done finishes with the
 * printer-selected result and stores the device's name and address in the cache. Handing that
 * result back to settings shows its saved message.
 */
package com.tordavan.wsdm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrinterSelectActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		// The app is reset and then configured with port 8080, so the settings screen opens with
		// stored server settings.
		TestSupport.resetApp();
		TestSupport.configure(8080);
	}

	@Test
	public void listsThePairedPrintersAndSavesTheChosenOneAsDefault()
	{
		// The printer is paired with the printer device class, and the returned device is compared
		// with the list item below.
		BluetoothDevice printer = BluetoothPrinter.pair(BluetoothPrinter.NAME, BluetoothPrinter.ADDRESS, BluetoothPrinter.IMAGING_PRINTER);
		// A second paired device with another class is what the list must leave out, which is why
		// the count below is 1.
		BluetoothPrinter.pair("Headset", "00:11:22:33:44:66", 0x0404);
		SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(host).clickMenuItem(R.id.main_menu_printerselection);
		// Settings starts the printer list for a result, and the same request is fed back to
		// settings at the end.
		ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(PrinterSelectActivity.class.getName(), request.intent.getComponent().getClassName());

		// The list screen is built from the intent settings sent, so it sees the same extras.
		PrinterSelectActivity activity = Robolectric.buildActivity(PrinterSelectActivity.class, request.intent).setup().get();
		ListView list = (ListView)activity.findViewById(R.id.printerselect_listview);
		Button done = (Button)activity.findViewById(R.id.printerselect_donebutton);
		assertEquals(1, list.getCount());
		assertEquals(printer, list.getItemAtPosition(0));
		// Done stays disabled until a row has been picked.
		assertFalse(done.isEnabled());
		// Clicking row 0 selects the printer, enables Done and lets its click store the default
		// printer.
		shadowOf(list).performItemClick(0);
		done.performClick();
		assertTrue(activity.isFinishing());
		assertEquals(PrinterSelectActivity.RESULT_PRINTER_SELECTED, shadowOf(activity).getResultCode());
		assertEquals(BluetoothPrinter.NAME, WSDMClientActivity.getCache().getDefaultPrinterName());
		assertEquals(BluetoothPrinter.ADDRESS, WSDMClientActivity.getCache().getDefaultPrinterAddress());

		// Settings reacts to the printer-selected code with its saved toast; no result data is
		// needed.
		shadowOf(host).receiveResult(request.intent, PrinterSelectActivity.RESULT_PRINTER_SELECTED, null);
		assertEquals("Settings saved.", ShadowToast.getTextOfLatestToast());
	}
}
