/*
 * Tests the shift start screen under Robolectric. The first test logs in against a local server
 * process so docks and shifts are stored, then picks a dock, shift, date and time and starts the
 * shift. It then follows the LoadingActivity intent to the shift screen, checking the stored
 * session on the way. The second test opens the screen with no login and expects the start to be
 * refused.
 */
package com.tordavan.wsdm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import com.tordavan.wsdm.client.model.ShiftSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ShiftStartActivityTest
{
	@Test
	public void startsTheChosenShiftAndOpensItsScreen() throws Exception
	{
		// The server lives only for the login; everything after the try block runs on the data
		// that login stored.
		try (TestSupport.Server server = new TestSupport.Server())
		{
			ShiftTestSupport.logIn(server);
		}
		// Spinner position 1 is what the assertions below read back as dock id 2 and shift id 2.
		ShiftStartActivity start = Robolectric.buildActivity(ShiftStartActivity.class).setup().get();
		((Spinner)start.findViewById(R.id.shiftstart_spinner_dock)).setSelection(1);
		((Spinner)start.findViewById(R.id.shiftstart_spinner_shift)).setSelection(1);
		start.showDatePickerDialog(null);
		// The date is delivered by calling the dialog's listener through its shadow, while the
		// time below goes through the dialog's own OK button.
		shadowOf((DatePickerDialog)ShadowDialog.getLatestDialog()).getOnDateSetListenerCallback().onDateSet(null, 2026, Calendar.MARCH, 9);
		start.showTimePickerDialog(null);
		TimePickerDialog timePicker = (TimePickerDialog)ShadowDialog.getLatestDialog();
		timePicker.updateTime(18, 15);
		timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The started intent carries the new session's id as the serializable extra shiftId, which
		// is read back from the shift session manager.
		start.startShift(null);
		Intent loading = shadowOf(start).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());

		Long shiftId = (Long)loading.getSerializableExtra("shiftId");
		ShiftSession session = WSDMClientActivity.getDatabase().getShiftSessionManager().get(shiftId);
		assertTrue(session.isOpen());
		assertEquals(2, session.getDockId());
		assertEquals(2, session.getShiftId());
		assertEquals(100, session.getSupervisorId());
		Calendar started = Calendar.getInstance();
		started.setTime(session.getStartDate());
		// Comparing the five fields as one list reports every differing part in a single failure;
		// seconds are not checked.
		assertEquals(Arrays.asList(2026, Calendar.MARCH, 9, 18, 15), Arrays.asList(started.get(Calendar.YEAR),
				started.get(Calendar.MONTH), started.get(Calendar.DAY_OF_MONTH), started.get(Calendar.HOUR_OF_DAY), started.get(Calendar.MINUTE)));

		// follow runs LoadingActivity until it starts its next screen and returns that intent.
		Intent navigation = ShiftTestSupport.follow(LoadingActivity.class, loading);
		assertEquals(ShiftNavigationActivity.class.getName(), navigation.getComponent().getClassName());
		ShiftNavigationActivity shiftScreen = Robolectric.buildActivity(ShiftNavigationActivity.class, navigation).setup().get();
		assertEquals(shiftId, shiftScreen.getShift().getId());
	}

	@Test
	public void needsADockAndAShift() throws Exception
	{
		// No login runs in this test, so startShift is expected to refuse with the empty-field
		// message.
		TestSupport.resetApp();
		TestSupport.configure(8080);
		ShiftStartActivity start = Robolectric.buildActivity(ShiftStartActivity.class).setup().get();
		start.startShift(null);
		assertEquals("You must complete all fields to continue.", TestSupport.latestMessage());
		assertNull(shadowOf(start).getNextStartedActivity());
		// A refused start leaves neither a started activity nor an open session.
		assertNull(WSDMClientActivity.getDatabase().getShiftSessionManager().getOpenShift());
	}
}
