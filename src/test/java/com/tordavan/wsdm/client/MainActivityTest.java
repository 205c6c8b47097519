/*
 * Robolectric tests of the first screen, whose state is cleared before each test. Saving the
 * server settings rejects empty fields and otherwise stores them and starts the login screen. Once
 * the settings are stored, the screen forwards on its own, and the target depends on what is
 * already cached. With no credentials it goes to login, with a username and password it goes to
 * shift start, and with an open shift session saved it goes to loading, carrying that session's
 * id.
 */
package com.tordavan.wsdm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.tordavan.wsdm.client.model.ShiftSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		// Each test starts from a reset app, so no cache, settings or shift rows carry over from
		// earlier tests.
		TestSupport.resetApp();
	}

	@Test
	public void savesServerFieldsAndGoesToLogin()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With every server field still empty, saving only reports the invalid-fields message and
		// starts nothing.
		activity.onSave(null);
		assertEquals("Invalid server field(s).", TestSupport.latestMessage());

		((EditText)activity.findViewById(R.id.main_edit_device_id)).setText("WSDM-01");
		((EditText)activity.findViewById(R.id.main_edit_server_url)).setText("http://127.0.0.1");
		((EditText)activity.findViewById(R.id.main_edit_server_port)).setText("8080");
		// With all three fields filled, the save goes through, starts the login screen and stores
		// the device id in the shared cache.
		activity.onSave(null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("WSDM-01", activity.getCache().getDeviceId());
	}

	@Test
	public void forwardsByItselfOnceConfigured()
	{
		// The server is configured but no credentials are cached yet, so the first forward is to
		// login.
		TestSupport.configure(8080);
		assertEquals(LoginActivity.class.getName(), forwardedTo().getComponent().getClassName());

		// The steps build on each other: cached credentials alone move the forward on to shift
		// start.
		WSDMClientActivity.getCache().setUsername(TestSupport.USERNAME);
		WSDMClientActivity.getCache().setPassword(TestSupport.PASSWORD);
		assertEquals(ShiftStartActivity.class.getName(), forwardedTo().getComponent().getClassName());

		// Saving an open session assigns its id, and the forward then goes to loading with that id
		// as the "shiftId" extra.
		ShiftSession open = new ShiftSession();
		open.setIsOpen(true);
		open.setStartDate(new Date());
		assertTrue(WSDMClientActivity.getDatabase().getShiftSessionManager().save(open));
		Intent next = forwardedTo();
		assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(open.getId(), next.getSerializableExtra("shiftId"));
	}

	/** Opens the first screen and lets its delayed forward run; the screen then closes. */
	private static Intent forwardedTo()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The forward only fires after main-looper time passes, so 10 ms of looper time is run
		// before checking that the screen is finishing and which activity it started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}
}
