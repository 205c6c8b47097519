/*
 * Checks that SpinnerAdapterWithBlankOption puts one blank row in front of a wrapped ArrayAdapter
 * of two strings and shifts every wrapped position up by one, in both the closed view and the
 * drop-down view. It also checks that passing the blank row's view back as a view to recycle
 * yields a separate view for a real item and leaves the blank one untouched.
 */
package com.tordavan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordavan.wsdm.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpinnerAdapterWithBlankOptionTest
{
	@Test
	public void blankRowComesFirstAndShiftsTheWrappedItems()
	{
		Context context = RuntimeEnvironment.getApplication();
		ArrayAdapter<String> wrapped = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
				Arrays.asList("UPS", "FedEx"));
		// Setting a drop-down layout on the wrapped adapter lets getDropDownView for the real
		// items be filled in by that adapter.
		wrapped.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The blank row comes from spinner_option_blank; the assertions below expect it to be a
		// TextView with empty text.
		SpinnerAdapterWithBlankOption adapter = new SpinnerAdapterWithBlankOption(wrapped, R.layout.spinner_option_blank, context);
		FrameLayout parent = new FrameLayout(context);

		// Two wrapped items plus the blank row give 3.
		assertEquals(3, adapter.getCount());
		assertNull(adapter.getItem(0));
		assertEquals("UPS", adapter.getItem(1));
		assertEquals("FedEx", adapter.getItem(2));

		// Position 0 is the blank row in both views; position i shows wrapped item i - 1.
		View blank = adapter.getView(0, null, parent);
		assertEquals("", ((TextView)blank).getText().toString());
		assertEquals("", ((TextView)adapter.getDropDownView(0, null, parent)).getText().toString());
		assertEquals("FedEx", ((TextView)adapter.getView(2, null, parent)).getText().toString());
		assertEquals("UPS", ((TextView)adapter.getDropDownView(1, null, parent)).getText().toString());

		// A recycled blank row is not handed to the wrapped adapter to fill.
		TextView item = (TextView)adapter.getView(1, blank, parent);
		// The recycled blank view is a different object from the one returned for item 1, and the
		// next assertion shows its text stayed empty.
		assertNotSame(blank, item);
		assertEquals("UPS", item.getText().toString());
		assertEquals("", ((TextView)blank).getText().toString());
	}
}
