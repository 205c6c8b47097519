package com.tordavan.wsdm.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void savesServerFieldsAndGoesToLogin()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onSave(null);
		TextView message = (TextView)ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Invalid server field(s).", message.getText().toString());

		((EditText)activity.findViewById(R.id.main_edit_device_id)).setText("WSDM-01");
		((EditText)activity.findViewById(R.id.main_edit_server_url)).setText("http://127.0.0.1");
		((EditText)activity.findViewById(R.id.main_edit_server_port)).setText("8080");
		activity.onSave(null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("WSDM-01", activity.getCache().getDeviceId());
	}
}
