/*
 * Robolectric tests of the options menu on the shift start screen, each driving one menu entry
 * through to what it opens or shows. setUp rebuilds the app and that screen before every test and
 * then puts the test credentials in the shared cache. Settings and Help are started for a result
 * through openFromMenu, and the returned intent is used to build the target screen. About and
 * Logout are checked through the latest message, and Logout also through the login screen it
 * starts.
 */
package com.tordavan.wsdm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The menu every screen offers, used from the shift start screen a logged-in user sees. */
@RunWith(RobolectricTestRunner.class)
public class WSDMClientActivityTest
{
	private ShiftStartActivity activity;

	@Before
	public void setUp() throws Exception
	{
		// Runs before configure, the activity build and the cache writes, so that each test starts
		// from the same state.
		TestSupport.resetApp();
		TestSupport.configure(8080);
		activity = Robolectric.buildActivity(ShiftStartActivity.class).setup().get();
		// The credentials are written after the start screen is built, into the cache that
		// WSDMClientActivity holds statically.
		WSDMClientActivity.getCache().setUsername(TestSupport.USERNAME);
		WSDMClientActivity.getCache().setPassword(TestSupport.PASSWORD);
	}

	@Test
	public void changesTheSettings()
	{
		// The same intent is used twice: here to build the settings screen, and later to hand that
		// screen's result back to the start screen.
		Intent intent = openFromMenu(R.id.main_menu_settings, SettingsActivity.class);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertEquals(TestSupport.DEVICE_ID, ((EditText)settings.findViewById(R.id.settings_edit_device_id)).getText().toString());
		EditText port = (EditText)settings.findViewById(R.id.settings_edit_server_port);
		// An empty port is refused with a message, and the screen stays open.
		port.setText("");
		settings.onSave(null);
		assertEquals("Invalid server field(s).", TestSupport.latestMessage());
		assertFalse(settings.isFinishing());

		// With port 9090 and live sync switched on, the save succeeds and the screen finishes.
		port.setText("9090");
		((Switch)settings.findViewById(R.id.settings_switch_live_sync)).setChecked(true);
		settings.onSave(null);
		assertTrue(settings.isFinishing());
		assertTrue(WSDMClientActivity.getCache().isLiveSync());
		// The web service built before the change reads the new port.
		assertEquals("http://127.0.0.1:9090", WSDMClientActivity.getWebservice().getWebserviceUrl());
		// Sends the settings screen's result code back to the start screen under the intent that
		// opened it, and the start screen answers with a toast.
		shadowOf(activity).receiveResult(intent, shadowOf(settings).getResultCode(), null);
		assertEquals("Settings saved.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsTheHelpTopics()
	{
		Intent intent = openFromMenu(R.id.main_menu_help, HelpActivity.class);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		ListView topics = (ListView)help.findViewById(R.id.help_activity_list);
		assertEquals(3, topics.getCount());
		// Position 2 is the third of the three topics.
		topics.performItemClick(null, 2, 2);
		String text = TestSupport.latestMessage();
		assertTrue(text, text.startsWith("On occasion, it may be necessary to clear all data\nfrom the tablet"));
		assertTrue(text, text.contains("relating to this application.\n\nDo NOT do this unless directed by a supervisor.\n\n\n1) Exit"));
		assertFalse(text, text.contains("a~"));
		// Saving the help screen simply closes it.
		help.onSave(null);
		assertTrue(help.isFinishing());
	}

	@Test
	public void showsAboutWithTheVersion()
	{
		// About starts no screen; its text comes from the latest message.
		shadowOf(activity).clickMenuItem(R.id.main_menu_about);
		assertTrue(TestSupport.latestMessage().contains("Version 1.0"));
	}

	@Test
	public void logsOut()
	{
		shadowOf(activity).clickMenuItem(R.id.main_menu_logout);
		assertEquals("Are you sure you want to log out?", TestSupport.latestMessage());
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the button click queued on the main looper, so that the next started
		// activity has been recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The mask checks only that CLEAR_TOP is set, whatever other flags the intent carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Logged out, an empty login does not let the user in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// No text has been entered, so both fields are empty.
		login.onLoginPressed(null);
		assertEquals("Username and password are required.", TestSupport.latestMessage());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** Picks the menu item; the screen it opens reports back under the settings request code. */
	private Intent openFromMenu(int itemId, Class<?> screen)
	{
		shadowOf(activity).clickMenuItem(itemId);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		// Settings and Help both report back under request code 99.
		assertEquals(99, started.requestCode);
		return started.intent;
	}
}
