package com.tordavan.wsdm.client.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.tordavan.wsdm.client.LoadingActivity;
import com.tordavan.wsdm.client.LoginActivity;
import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftNavigationActivity;
import com.tordavan.wsdm.client.ShiftStartActivity;
import com.tordavan.wsdm.client.TestSupport;

import org.robolectric.Robolectric;

/** Test plumbing: logs in against the stand-in server, starts a shift and opens its navigation screen, as the user does. */
public final class OpenShift implements AutoCloseable
{
	public final TestSupport.Server server;
	public ShiftNavigationActivity activity;

	public OpenShift() throws Exception
	{
		TestSupport.resetApp();
		server = new TestSupport.Server();
		TestSupport.configure(server.port);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText)login.findViewById(R.id.login_edit_username)).setText(TestSupport.USERNAME);
		((EditText)login.findViewById(R.id.login_edit_password)).setText(TestSupport.PASSWORD);
		login.onLoginPressed(null);
		ShiftStartActivity start = Robolectric.buildActivity(ShiftStartActivity.class, next(login)).setup().get();
		start.startShift(null);
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, next(start)).setup().get();
		activity = Robolectric.buildActivity(ShiftNavigationActivity.class, next(loading)).setup().get();
	}

	/** Opens the shift again, as continuing the open shift does: the caches are loaded from the database. */
	public void reopen()
	{
		activity = Robolectric.buildActivity(ShiftNavigationActivity.class, activity.getIntent()).setup().get();
	}

	/** Waits for the activity to start the next screen and returns its intent. */
	static Intent next(final Activity from) throws Exception
	{
		TestSupport.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	@Override
	public void close()
	{
		server.close();
	}
}
