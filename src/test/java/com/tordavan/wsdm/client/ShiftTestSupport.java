package com.tordavan.wsdm.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.tordavan.android.ui.Dialogs;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Plumbing for the shift tests: the reference data as a login brings it, and a started shift. */
public final class ShiftTestSupport
{
	private ShiftTestSupport()
	{
	}

	/** TestSupport.resetApp, and the other statics these tests reach: the alert shown last and the cached center. */
	public static void resetApp() throws Exception
	{
		TestSupport.resetApp();
		Field alert = Dialogs.class.getDeclaredField("alertDialog");
		alert.setAccessible(true);
		alert.set(null, null);
		ShiftActivity.distributionCenter = null;
	}

	/** Logs in online once, so docks, shifts, employees and services are stored and the user is cached. */
	public static void logIn(TestSupport.Server server) throws Exception
	{
		resetApp();
		TestSupport.configure(server.port);
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText)login.findViewById(R.id.login_edit_username)).setText(TestSupport.USERNAME);
		((EditText)login.findViewById(R.id.login_edit_password)).setText(TestSupport.PASSWORD);
		login.onLoginPressed(null);
		TestSupport.idleUntil(() -> shadowOf(login).getNextStartedActivity() != null);
	}

	/** Starts a shift on the first dock and shift, as the Start button does; returns LoadingActivity's intent. */
	public static Intent startShift()
	{
		ShiftStartActivity start = Robolectric.buildActivity(ShiftStartActivity.class).setup().get();
		start.startShift(null);
		return shadowOf(start).getNextStartedActivity();
	}

	/** Runs the intent's activity until it starts the next one, and returns that intent. */
	public static Intent follow(Class<? extends Activity> type, Intent intent) throws Exception
	{
		final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	public static String latestDialogMessage()
	{
		return ((TextView)ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
