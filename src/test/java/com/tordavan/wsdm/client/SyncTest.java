/*
 * Tests the Sync item in the shift start screen's menu and the full sync that the login screen
 * offers when sync is still needed. Each test runs against a local server process started by
 * WithServer, or against a FailingServer or a closed port. The tests wait on the main looper with
 * TestSupport.idleUntil and then check the server log, the database, the files written and the
 * dialogs shown. The requests helper turns the server's log into the ordered list of POSTed paths
 * the other tests compare with.
 */
package com.tordavan.wsdm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.persist.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Sync from the menu and the full re-download offered at login; the script rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends TestSupport.WithServer
{
	@Test
	public void menuSyncDownloadsEverythingInOrder() throws Exception
	{
		// The sync logs in with the cached credentials.
		TestSupport.cacheLogin();
		ShiftStartActivity activity = Robolectric.buildActivity(ShiftStartActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.main_menu_sync);
		// The sync is finished when the screen restarts ShiftStartActivity.
		TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(ShiftStartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Each task starts after the one before it answered, the later ones added by the handlers.
		assertEquals(Arrays.asList("/LoginJSON.html", "/DeviceInfo.html", "/ServiceData.html", "/Logo.html",
				"/ServiceImage.html", "/ServiceImage.html", "/schedule/TransactionSchedule.html"), requests(server.uploads));
		assertNotNull(WSDMClientActivity.getDatabase().getEmployeeManager().getEmployee(TestSupport.USERNAME));
		assertEquals(2, WSDMClientActivity.getDatabase().getServiceManager().getAll().size());
		assertFalse(WSDMClientActivity.getDatabase().getTransactionManager().getAll().isEmpty());
		assertTrue(new File(TestSupport.context().getExternalFilesDir(null), "service_2.png").length() > 0);
		// A menu sync leaves isSyncNeeded set, unlike the successful upload in ShiftUploadTest.
		assertTrue(WSDMClientActivity.getCache().isSyncNeeded());
	}

	@Test
	public void menuSyncWithTheServerDownSaysItCouldNotLogIn() throws Exception
	{
		// Binding to port 0 takes a free port, and closing the socket leaves nothing listening
		// there, so every connection is refused.
		try (ServerSocket closed = new ServerSocket(0))
		{
			TestSupport.configure(closed.getLocalPort());
		}
		TestSupport.cacheLogin();
		ShiftStartActivity activity = Robolectric.buildActivity(ShiftStartActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.main_menu_sync);
		// The test passes once the login failure message shows, or fails by the 20-second timeout
		// in idleUntil.
		TestSupport.idleUntil(() -> "Could not log in. Please try again.".equals(TestSupport.latestMessage()));
	}

	@Test
	public void menuSyncThatTheServerAnswersWithAnUpdateHidesTheProgress() throws Exception
	{
		File data = File.createTempFile("wsdm-data", ".json");
		data.deleteOnExit();
		String json = new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), "UTF-8");
		// Copies the server data with minAppVersion raised from 1.0 to 1.1, leaving the rest
		// unchanged.
		Files.write(data.toPath(), json.replace("\"minAppVersion\": \"1.0\"", "\"minAppVersion\": \"1.1\"").getBytes("UTF-8"));
		// Replaces the WithServer server with one serving the changed data; stopServer then closes
		// the new one.
		server.close();
		server = new TestSupport.Server(data);
		TestSupport.configure(server.port);
		TestSupport.cacheLogin();
		ShiftStartActivity activity = Robolectric.buildActivity(ShiftStartActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.main_menu_sync);
		// The "Preparing for sync..." progress is shown for the login and hidden once the server asks for the update.
		TestSupport.idleUntil(() -> {
			boolean shown = false;
			for (Dialog dialog : ShadowDialog.getShownDialogs())
			{
				if (dialog instanceof ProgressDialog)
				{
					shown = true;
					if (dialog.isShowing())
					{
						return false;
					}
				}
			}
			return shown;
		});
	}

	@Test
	public void loginOffersAFullSyncThatReplacesTheData() throws Exception
	{
		LoginActivity activity = loginWithUnsyncedData();
		TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(ShiftStartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The stored shift session is gone, because the full sync replaced the data.
		assertTrue(WSDMClientActivity.getDatabase().getShiftSessionManager().getAll().isEmpty());
		assertNotNull(WSDMClientActivity.getDatabase().getEmployeeManager().getEmployee(TestSupport.USERNAME));
	}

	@Test
	public void fullSyncRestoresTheBackupWhenTheDeviceDataFails() throws Exception
	{
		try (FailingServer failing = new FailingServer())
		{
			TestSupport.configure(failing.port);
			loginWithUnsyncedData();
			TestSupport.idleUntil(() -> "Could not download device data. Please try again.".equals(TestSupport.latestMessage()));
			// The failed DeviceInfo cleared the script: services and logo were never asked for.
			assertEquals(Arrays.asList("/LoginJSON.html", "/DeviceInfo.html"), failing.paths);
			// The session saved before the login is still there after the failed sync.
			assertEquals(1, WSDMClientActivity.getDatabase().getShiftSessionManager().getCompletedShifts().size());
		}
	}

	/** Logs in online with a completed shift stored and "needsSync" set, and answers Yes to the sync offer. */
	private LoginActivity loginWithUnsyncedData() throws Exception
	{
		// needsSync is written before the login screen is built.
		TestSupport.settings().putBoolean(SettingsManager.SETTING_NEEDS_SYNC, true).commit();
		// The activity is built before the save below, matching the first visit in ShiftUploadTest
		// that opens the database.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ShiftSession old = new ShiftSession();
		old.setStartDate(new Date());
		assertTrue(WSDMClientActivity.getDatabase().getShiftSessionManager().save(old));
		((EditText)activity.findViewById(R.id.login_edit_username)).setText(TestSupport.USERNAME);
		((EditText)activity.findViewById(R.id.login_edit_password)).setText(TestSupport.PASSWORD);
		// The offer only appears after the login request completes, so the test waits for its
		// message.
		activity.onLoginPressed(null);
		String offer = "You have data that has not been synced. Would you like to sync now?";
		TestSupport.idleUntil(() -> offer.equals(TestSupport.latestMessage()));
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return activity;
	}

	/** The paths the stand-in server was asked for, in order (from its log). */
	static List<String> requests(File uploads) throws Exception
	{
		// Lines that do not start with "POST " are skipped.
		List<String> result = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(uploads, "server.log").toPath()))
		{
			if (line.startsWith("POST "))
			{
				// The second space-separated token is the path, with its query string removed; for
				// example, "POST /Logo.html?a=1 …" yields "/Logo.html".
				result.add(line.split(" ")[1].replaceAll("\\?.*", ""));
			}
		}
		return result;
	}
}
