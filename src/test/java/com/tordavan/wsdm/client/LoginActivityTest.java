/*
 * Drives LoginActivity under Robolectric through five cases: an online login that downloads the
 * device data, an update the server demands, missing or wrong credentials, an offline login
 * against a stored employee, and an automatic login from cached credentials. Each test resets the
 * app first, and tearDown closes the server if the test started one. The helpers type the
 * credentials and press the button, and compare the files the app wrote with the files the server
 * served.
 */
package com.tordavan.wsdm.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	/**
	 * The online tests set this; the offline tests leave it null, so tearDown has nothing to
	 * close.
	 */
	private TestSupport.Server server;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetApp();
	}

	@After
	public void tearDown()
	{
		if (server != null)
		{
			server.close();
		}
	}

	@Test
	public void logsInOnlineAndDownloadsTheDeviceData() throws Exception
	{
		server = new TestSupport.Server();
		// configure points the app at the port the server is listening on.
		TestSupport.configure(server.port);
		final LoginActivity activity = login(TestSupport.USERNAME, TestSupport.PASSWORD);
		// The online login finishes in the background, so the test idles until an activity has
		// been started.
		TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShiftStartActivity.class.getName(), next.getComponent().getClassName());
		Database db = WSDMClientActivity.getDatabase();
		assertNotNull(db.getEmployeeManager().getEmployee(TestSupport.USERNAME));
		// These counts come from the data the server serves.
		assertEquals(2, db.getDockManager().getAll().size());
		assertEquals(2, db.getShiftManager().getAll().size());
		assertEquals(3, db.getTransactionManager().getAll().size());
		assertEquals(1, WSDMClientActivity.getCache().getDistributionCenterId());
		assertEquals(2, db.getServiceManager().getAll().size());
		for (Service service : db.getServiceManager().getAll())
		{
			// Each service icon the app wrote must match service-<id>.png byte for byte.
			assertSameFile("service-" + service.getId() + ".png", Utils.getIconPath(activity, service));
		}
		assertSameFile("logo.png", Utils.getLogoPath(activity));
		assertEquals(TestSupport.USERNAME, WSDMClientActivity.getCache().getUsername());
		assertTrue(WSDMClientActivity.getCache().isSyncNeeded());
	}

	@Test
	public void downloadsAndOffersTheUpdateTheServerAsksFor() throws Exception
	{
		File data = File.createTempFile("wsdm-data", ".json");
		data.deleteOnExit();
		// The default data is copied with minAppVersion raised to 1.1, so the server demands an
		// update. The replace only works if the data file holds that exact text, spacing included.
		String json = new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8);
		Files.write(data.toPath(), json.replace("\"minAppVersion\": \"1.0\"", "\"minAppVersion\": \"1.1\"").getBytes(StandardCharsets.UTF_8));
		server = new TestSupport.Server(data);
		TestSupport.configure(server.port);
		final LoginActivity activity = login(TestSupport.USERNAME, TestSupport.PASSWORD);
		TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertSameFile("wsdm-update.apk", install.getData().getPath());
		// The login is not completed: the cached username is empty and no employee was saved.
		assertEquals("", WSDMClientActivity.getCache().getUsername());
		assertNull(WSDMClientActivity.getDatabase().getEmployeeManager().getEmployee(TestSupport.USERNAME));
	}

	@Test
	public void refusesMissingOrWrongCredentials() throws Exception
	{
		server = new TestSupport.Server();
		TestSupport.configure(server.port);
		// With empty fields the message appears at once, without waiting for the server.
		LoginActivity activity = login("", "");
		assertEquals("Username and password are required.", TestSupport.latestMessage());

		press(activity, TestSupport.USERNAME, "wrong");
		TestSupport.idleUntil(() -> "Could not log in. Please try again.".equals(TestSupport.latestMessage()));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// After a failed login the cached username is null, while after the update case it is an
		// empty string.
		assertNull(WSDMClientActivity.getCache().getUsername());
		assertTrue(activity.findViewById(R.id.button_login).isEnabled()); // the user can try again
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			// Any progress dialog that was shown has been dismissed by now.
			assertTrue(!(dialog instanceof ProgressDialog) || !dialog.isShowing());
		}
	}

	@Test
	public void logsInOfflineWithTheStoredEmployeePassword() throws Exception
	{
		TestSupport.configure(1); // nothing listens there
		Robolectric.buildActivity(LoginActivity.class).setup();
		Employee employee = new Employee();
		employee.setUsername(TestSupport.USERNAME);
		// The password is stored in its encoded form while the typed one is plain, so the offline
		// check succeeds only by matching the two forms.
		employee.setPassword(Utils.encodePassword(TestSupport.PASSWORD));
		assertTrue(WSDMClientActivity.getDatabase().getEmployeeManager().save(employee));

		LoginActivity activity = login(TestSupport.USERNAME, TestSupport.PASSWORD);
		// No idling is needed here: the next activity has already been started when the click
		// returns.
		assertEquals(ShiftStartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(TestSupport.PASSWORD, WSDMClientActivity.getCache().getPassword());
	}

	@Test
	public void logsInByItselfWithTheCachedCredentials() throws Exception
	{
		TestSupport.configure(1); // nothing listens there
		TestSupport.cacheLogin();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Idling for 10 ms lets the login the screen posts for itself run before the test reads
		// the started activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertEquals(ShiftStartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// After logging in by itself, the login screen finishes.
		assertTrue(activity.isFinishing());
	}

	/** Opens the login screen, types the credentials and presses Log In (it must be enabled). */
	private static LoginActivity login(String username, String password)
	{
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		press(activity, username, password);
		return activity;
	}

	private static void press(LoginActivity activity, String username, String password)
	{
		((EditText)activity.findViewById(R.id.login_edit_username)).setText(username);
		((EditText)activity.findViewById(R.id.login_edit_password)).setText(password);
		// checkedPerformClick fails the test if the button cannot be clicked, which performClick
		// would not do.
		shadowOf((View)activity.findViewById(R.id.button_login)).checkedPerformClick();
	}

	/** The file the app wrote holds what the stand-in server sent from stubs/server/NAME. */
	private static void assertSameFile(String served, String written) throws Exception
	{
		// The whole byte content of the two files must match, not just their sizes.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server", served).toPath()), Files.readAllBytes(new File(written).toPath()));
	}
}
