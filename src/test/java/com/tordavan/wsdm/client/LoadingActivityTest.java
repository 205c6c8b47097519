/*
 * Checks that a shift left open survives an app restart. The test logs in against a server that is
 * closed right after, starts a shift and resets the app. The login screen then offers to continue
 * that shift, and MainActivity goes through LoadingActivity to the shift screen for the same shift
 * id.
 */
package com.tordavan.wsdm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest
{
	@Test
	public void continuesTheOpenShiftWhenTheAppStartsAgain() throws Exception
	{
		// try-with-resources closes the server once the login is done, so everything after it runs
		// with no server.
		try (TestSupport.Server server = new TestSupport.Server())
		{
			ShiftTestSupport.logIn(server);
		}
		Long shiftId = (Long)ShiftTestSupport.startShift().getSerializableExtra("shiftId");
		TestSupport.resetApp();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		String label = ((Button)login.findViewById(R.id.continue_open_shift)).getText().toString();
		assertTrue(label, label.startsWith("Day - John Smith\n"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling for 10 ms lets MainActivity's posted work start the next activity before the test
		// reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent loading = shadowOf(main).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		assertEquals(shiftId, loading.getSerializableExtra("shiftId"));

		// follow runs LoadingActivity with that intent and returns the intent it starts next.
		Intent navigation = ShiftTestSupport.follow(LoadingActivity.class, loading);
		ShiftNavigationActivity shiftScreen = Robolectric.buildActivity(ShiftNavigationActivity.class, navigation).setup().get();
		assertEquals(shiftId, shiftScreen.getShift().getId());
	}
}
