package com.tordavan.wsdm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.tordavan.wsdm.client.model.ShiftSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShiftStartActivityTest
{
	@Test
	public void startsTheChosenShiftAndOpensItsScreen() throws Exception
	{
		try (TestSupport.Server server = new TestSupport.Server())
		{
			ShiftTestSupport.logIn(server);
		}
		ShiftStartActivity start = Robolectric.buildActivity(ShiftStartActivity.class).setup().get();
		((Spinner)start.findViewById(R.id.shiftstart_spinner_dock)).setSelection(1);
		((Spinner)start.findViewById(R.id.shiftstart_spinner_shift)).setSelection(1);
		start.startShift(null);
		Intent loading = shadowOf(start).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());

		Long shiftId = (Long)loading.getSerializableExtra("shiftId");
		ShiftSession session = WSDMClientActivity.getDatabase().getShiftSessionManager().get(shiftId);
		assertTrue(session.isOpen());
		assertEquals(2, session.getDockId());
		assertEquals(2, session.getShiftId());
		assertEquals(100, session.getSupervisorId());

		Intent navigation = ShiftTestSupport.follow(LoadingActivity.class, loading);
		assertEquals(ShiftNavigationActivity.class.getName(), navigation.getComponent().getClassName());
		ShiftNavigationActivity shiftScreen = Robolectric.buildActivity(ShiftNavigationActivity.class, navigation).setup().get();
		assertEquals(shiftId, shiftScreen.getShift().getId());
	}

	@Test
	public void needsADockAndAShift() throws Exception
	{
		ShiftTestSupport.resetApp();
		TestSupport.configure(8080);
		ShiftStartActivity start = Robolectric.buildActivity(ShiftStartActivity.class).setup().get();
		start.startShift(null);
		assertEquals("You must complete all fields to continue.", ShiftTestSupport.latestDialogMessage());
		assertNull(shadowOf(start).getNextStartedActivity());
		assertNull(WSDMClientActivity.getDatabase().getShiftSessionManager().getOpenShift());
	}
}
