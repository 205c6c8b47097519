/*
 * Runs one live-sync case against the test server. Live sync is switched on before the test; the
 * test then logs in, opens a shift, creates a work order by picking a service and pressing Done,
 * and waits for the upload. Afterwards it checks the order of the requests the server recorded and
 * the TxInfo table inside the shift file the server received.
 */
package com.tordavan.wsdm.client;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.GridView;

import com.tordavan.wsdm.client.persist.SettingsManager;
import com.tordavan.wsdm.client.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** With live sync on, a finished work order uploads the open shift. */
@RunWith(RobolectricTestRunner.class)
public class LiveSyncTest extends TestSupport.WithServer
{
	@Before
	public void setUp()
	{
		// commit writes the setting at once, before any activity that reads it is built.
		TestSupport.settings().putBoolean(SettingsManager.SETTING_IS_LIVE_SYNC, true).commit();
	}

	@Test
	public void finishedWorkOrderUploadsTheOpenShift() throws Exception
	{
		// Log in (first download), start a shift and open it.
		ShiftNavigationActivity shift = Robolectric.buildActivity(ShiftNavigationActivity.class, ShiftTestSupport.logInAndStartShift()).setup().get();

		// New work order: pick the first service, then Done on the shipment tab.
		shift.getWorkOrderController().onAddWorkOrder();
		// The service grid appears some time after onAddWorkOrder, so the test idles the looper
		// until it exists.
		TestSupport.idleUntil(() -> shift.findViewById(R.id.work_order_service_icons) != null);
		GridView services = (GridView)shift.findViewById(R.id.work_order_service_icons);
		// Position 0 is the first service in the grid.
		services.performItemClick(null, 0, services.getItemIdAtPosition(0));
		TestSupport.idleUntil(() -> shift.findViewById(R.id.work_order_shipment_done) != null);
		shift.findViewById(R.id.work_order_shipment_done).performClick();

		// The same file name is used for the local open-shift file and for the copy on the server.
		String name = Utils.getCalculatedShiftIdValue(shift.getShift()) + "." + Utils.JSON;
		File local = new File(Environment.getExternalStorageDirectory(), "Android/data/com.tordavan.wsdm.client/files/openShifts/" + name);
		// The upload is complete once the local open-shift file is gone and the server has
		// recorded nine requests.
		TestSupport.idleUntil(() -> !local.exists() && requests().size() == 9);
		// The first seven requests come from the login and shift start; the last two are a fresh
		// login followed by the live shift upload.
		assertEquals(Arrays.asList("/LoginJSON.html", "/UploadLiveShiftJSON.html"), requests().subList(7, 9));
		JSONArray datatables = new JSONObject(new String(Files.readAllBytes(
				new File(server.uploads, TestSupport.DEVICE_ID + "/live/" + name + "/" + name).toPath()), "UTF-8")).getJSONArray("datatables");
		// If no TxInfo table is found, txInfo stays null and the assertion below fails with a
		// NullPointerException.
		JSONObject txInfo = null;
		for (int i = 0; i < datatables.length(); i++)
		{
			if (datatables.getJSONObject(i).getString("tablename").equals("TxInfo"))
			{
				txInfo = datatables.getJSONObject(i);
			}
		}
		// The first added TxInfo row carries ServiceID 1, the service picked at position 0.
		assertEquals(1, txInfo.getJSONArray("add").getJSONObject(0).getInt("ServiceID"));
	}

	private List<String> requests() throws Exception
	{
		// The list of requests is read from the server's uploads directory through the SyncTest
		// helper.
		return SyncTest.requests(server.uploads);
	}
}
