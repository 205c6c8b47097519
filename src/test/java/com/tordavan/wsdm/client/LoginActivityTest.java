package com.tordavan.wsdm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	private TestSupport.Server server;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetApp();
		server = new TestSupport.Server();
		TestSupport.configure(server.port);
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	@Test
	public void logsInOnlineAndDownloadsTheDeviceData() throws Exception
	{
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText)activity.findViewById(R.id.login_edit_username)).setText(TestSupport.USERNAME);
		((EditText)activity.findViewById(R.id.login_edit_password)).setText(TestSupport.PASSWORD);
		activity.onLoginPressed(null);
		TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShiftStartActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(WSDMClientActivity.getDatabase().getEmployeeManager().getEmployee(TestSupport.USERNAME));
		assertEquals(TestSupport.USERNAME, WSDMClientActivity.getCache().getUsername());
	}
}
