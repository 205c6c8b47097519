package com.tordavan.wsdm.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;

/** Plumbing for the shift tests: the reference data as a login brings it, and a started shift. */
public final class ShiftTestSupport
{
	private ShiftTestSupport()
	{
	}

	/** On a fresh app state, logs in online once against the server (TestSupport.logIn); returns the intent the login opens. */
	public static Intent logIn(TestSupport.Server server) throws Exception
	{
		TestSupport.resetApp();
		TestSupport.configure(server.port);
		return TestSupport.logIn();
	}

	/** Starts a shift on the first dock and shift, as the Start button does; returns LoadingActivity's intent. */
	public static Intent startShift()
	{
		ShiftStartActivity start = Robolectric.buildActivity(ShiftStartActivity.class).setup().get();
		start.startShift(null);
		return shadowOf(start).getNextStartedActivity();
	}

	/** Starts a shift and loads it through LoadingActivity, as the app does; returns the shift screen. */
	public static ShiftNavigationActivity openShift() throws Exception
	{
		return Robolectric.buildActivity(ShiftNavigationActivity.class, follow(LoadingActivity.class, startShift())).setup().get();
	}

	/** Logs in online (the download fills the reference data) and starts a shift; returns the shift screen's intent, without LoadingActivity. */
	public static Intent logInAndStartShift() throws Exception
	{
		TestSupport.logIn();
		return new Intent(TestSupport.context(), ShiftNavigationActivity.class).putExtras(startShift());
	}

	/** Runs the intent's activity until it starts the next one, and returns that intent. */
	public static Intent follow(Class<? extends Activity> type, Intent intent) throws Exception
	{
		final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}
}
