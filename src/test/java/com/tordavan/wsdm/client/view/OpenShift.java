package com.tordavan.wsdm.client.view;

import android.widget.ListView;

import com.tordavan.wsdm.client.ShiftNavigationActivity;
import com.tordavan.wsdm.client.ShiftTestSupport;
import com.tordavan.wsdm.client.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test plumbing: logs in against the stand-in server, starts a shift and opens its navigation screen, as the user does. */
public final class OpenShift implements AutoCloseable
{
	public final TestSupport.Server server;
	public ShiftNavigationActivity activity;

	public OpenShift() throws Exception
	{
		server = new TestSupport.Server();
		ShiftTestSupport.logIn(server);
		activity = ShiftTestSupport.openShift();
	}

	/** Opens the shift again, as continuing the open shift does: the caches are loaded from the database. */
	public void reopen()
	{
		activity = Robolectric.buildActivity(ShiftNavigationActivity.class, activity.getIntent()).setup().get();
	}

	public ListView list(int id)
	{
		return (ListView)activity.findViewById(id);
	}

	/** Taps the view and runs what the tap queued on the UI thread. */
	public void click(int id)
	{
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Override
	public void close()
	{
		server.close();
	}
}
