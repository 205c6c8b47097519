/*
 * Builds one field of each display type through DataPointFieldFactory inside a started
 * MainActivity, drives its controls as a user would (typing, date and time pickers, spinner,
 * switch, the add-option dialog), and checks the form in which each value is reported. The
 * factory's callback appends "name=value", plus "/optionId" when an option is passed, to reported,
 * so one assertion near the end checks both the order and the stored form of every report. Fields
 * are read by position: child 0 is the label and child 1 holds the controls. The app is reset
 * before and after, because adding a carrier option writes to the database.
 */
package com.tordavan.wsdm.client.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.tordavan.wsdm.client.MainActivity;
import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.TestSupport;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.DataPointMapping;
import com.tordavan.wsdm.client.model.Transaction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each kind of data point field reports the value the user gives it, in the form the work order stores. */
@RunWith(RobolectricTestRunner.class)
public class DataPointFieldFactoryTest
{
	/**
	 * Holds one entry per value the factory reports, in report order; it is cleared before the
	 * date-and-time part so that get(1) is that field's second report.
	 */
	private final List<String> reported = new ArrayList<>();

	@Test
	public void fieldsReportTheirValues() throws Exception
	{
		TestSupport.resetApp();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// For example, picking option 11 "Dock A" yields "Dock=Dock A/11", while a plain text
		// field gives only "Cases=12".
		DataPointFieldFactory factory = new DataPointFieldFactory(activity, (value, mapping, option) ->
				reported.add(mapping.getDataPoint().getName() + "=" + value + (option == null ? "" : "/" + option.getId())));

		// A required field's label gets a leading "*" and is red until a value is entered; the
		// Integer data type set by mapping() gives numeric input.
		ViewGroup cases = (ViewGroup)factory.getDataPointFieldView(mapping(1, "Cases", DataPoint.DisplayType.SingleLineText, true), null, "");
		TextView casesLabel = (TextView)cases.getChildAt(0);
		EditText casesEdit = (EditText)control(cases, 0);
		assertEquals(Arrays.asList("*Cases:", ContextCompat.getColor(activity, R.color.red), InputType.TYPE_CLASS_NUMBER),
				Arrays.asList(casesLabel.getText().toString(), casesLabel.getCurrentTextColor(), casesEdit.getInputType()));
		// Entering a value switches the label to the normal label colour.
		casesEdit.setText("12");
		assertEquals(ContextCompat.getColor(activity, R.color.textColorLabel), casesLabel.getCurrentTextColor());
		DataPointMapping gallons = mapping(8, "Gallons", DataPoint.DisplayType.SingleLineText, false);
		// mapping() always sets Integer, so the decimal case overrides it afterwards.
		gallons.getDataPoint().setDataType(DataPoint.DataType.Decimal);
		EditText gallonsEdit = (EditText)control(factory.getDataPointFieldView(gallons, null, ""), 0);
		// The number keys of a decimal field type the point too (null: the typed text is kept as is).
		assertEquals(null, ((InputFilter)gallonsEdit.getKeyListener()).filter("2.5", 0, 3, new SpannableStringBuilder(), 0, 0));
		EditText notes = (EditText)control(factory.getDataPointFieldView(mapping(9, "Notes", DataPoint.DisplayType.MultiLineText, false), null, ""), 0);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, notes.getInputType());

		// Month 0 is January in DatePickerDialog, so 2024-01-31 is picked and reported as
		// "20240131" (year, month, day with no separators).
		control(factory.getDataPointFieldView(mapping(2, "Arrival", DataPoint.DisplayType.Date, false), null, ""), 0).performClick();
		DatePickerDialog date = (DatePickerDialog)ShadowDialog.getLatestDialog();
		date.updateDate(2024, 0, 31);
		click(date.getButton(DialogInterface.BUTTON_POSITIVE));
		// A stored date is replaced by the picked one, which the button then shows.
		Button departure = (Button)control(factory.getDataPointFieldView(mapping(10, "Departure", DataPoint.DisplayType.Date, false),
				stored(10, "20240101", 0), ""), 0);
		// The button shows the picked date as month/day/year, while the report keeps the stored
		// "20240131" form.
		departure.performClick();
		date = (DatePickerDialog)ShadowDialog.getLatestDialog();
		date.updateDate(2024, 0, 31);
		click(date.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("01/31/2024", departure.getText().toString());
		// A time of 14:05 is reported in 12-hour form as "2:05 PM".
		control(factory.getDataPointFieldView(mapping(3, "Start", DataPoint.DisplayType.Time, false), null, ""), 0).performClick();
		TimePickerDialog time = (TimePickerDialog)ShadowDialog.getLatestDialog();
		time.updateTime(14, 5);
		click(time.getButton(DialogInterface.BUTTON_POSITIVE));

		DataPointMapping dock = mapping(4, "Dock", DataPoint.DisplayType.FixedPulldown, false);
		// Stored option 12 (Dock B) selects position 2, so one entry precedes the two options;
		// setSelection(1) then picks Dock A, reported with its id 11.
		Spinner docks = (Spinner)control(factory.getDataPointFieldView(dock, stored(4, null, 12), ""), 0);
		assertEquals(2, docks.getSelectedItemPosition());
		docks.setSelection(1);

		// The stored "TRUE" shows the switch on, and toggling it reports "false" in lower case.
		Switch sealed = (Switch)control(factory.getDataPointFieldView(mapping(5, "Sealed", DataPoint.DisplayType.Boolean, false),
				stored(5, "TRUE", 0), ""), 0);
		sealed.setChecked(!sealed.isChecked());

		DataPointMapping carrier = mapping(6, "Carrier", DataPoint.DisplayType.InsertablePreferredList, false);
		View carriers = factory.getDataPointFieldView(carrier, null, "");
		((EditText)control(carriers, 0)).setText("old dominion");
		// The second control opens the add dialog, prefilled with the typed text; confirming
		// creates the option, which is reported as "Old Dominion" with the new option's id.
		control(carriers, 1).performClick();
		AlertDialog add = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("old dominion", findEdit(add.getWindow().getDecorView()).getText().toString());
		click(add.getButton(DialogInterface.BUTTON_POSITIVE));
		// The options list was empty, so the new option is at index 0.
		DataPoint.Option added = carrier.getDataPoint().getOptions().get(0);
		// An option without text (the server may send one) sorts first, and typed text is still matched.
		DataPointMapping shipper = mapping(11, "Shipper", DataPoint.DisplayType.InsertablePreferredList, false);
		shipper.getDataPoint().getOptions().addAll(Arrays.asList(option(21, null), option(22, "UPS"), option(23, "FedEx")));
		AutoCompleteTextView shippers = (AutoCompleteTextView)control(factory.getDataPointFieldView(shipper, null, ""), 0);
		// The expected order is null first, then alphabetical, with FedEx ahead of UPS.
		assertEquals(Arrays.asList(null, "FedEx", "UPS"), Arrays.asList(((DataPoint.Option)shippers.getAdapter().getItem(0)).getValue(),
				((DataPoint.Option)shippers.getAdapter().getItem(1)).getValue(), ((DataPoint.Option)shippers.getAdapter().getItem(2)).getValue()));
		// Lower-case "ups" still matches the option "UPS", and the expected text colour is black.
		shippers.setText("ups");
		assertEquals(ContextCompat.getColor(activity, R.color.black), shippers.getCurrentTextColor());

		// Gallons, Notes and Shipper are missing because none of them reports a value here, and
		// the carrier is reported only through its added option, not as it is typed.
		assertEquals(Arrays.asList("Cases=12", "Arrival=20240131", "Departure=20240131", "Start=2:05 PM", "Dock=Dock A/11", "Sealed=false",
				"Carrier=Old Dominion/" + added.getId()), reported);
		// The added option is stored in the database with the same capitalised value.
		assertEquals("Old Dominion", WSDMClientActivity.getDatabase().getDataPointOptionManager().get(added.getId()).getValue());
		// The required signature field starts with no views in its control group.
		ViewGroup signature = (ViewGroup)factory.getDataPointFieldView(mapping(7, "Signed", DataPoint.DisplayType.Signature, true), null, "");
		assertEquals(0, ((ViewGroup)signature.getChildAt(1)).getChildCount());

		// A new date-and-time field keeps the picked date when a time is picked after it.
		reported.clear();
		// The date pick is reported first (index 0); the later time pick reports date and time
		// together as "202401311405", year through minute with no separators.
		View unloaded = factory.getDataPointFieldView(mapping(12, "Unloaded", DataPoint.DisplayType.DateTime, false), null, "");
		control(unloaded, 0).performClick();
		date = (DatePickerDialog)ShadowDialog.getLatestDialog();
		date.updateDate(2024, 0, 31);
		click(date.getButton(DialogInterface.BUTTON_POSITIVE));
		control(unloaded, 1).performClick();
		time = (TimePickerDialog)ShadowDialog.getLatestDialog();
		time.updateTime(14, 5);
		click(time.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("Unloaded=202401311405", reported.get(1));
	}

	@After
	public void tearDown() throws Exception
	{
		// Resetting again leaves the app clean for the next test class.
		TestSupport.resetApp();
	}

	private static void click(View view)
	{
		// The click only queues dialog callbacks; idling the main looper runs them before the test
		// asserts.
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches depth-first and returns the first EditText found, or null if the tree has none.
	 */
	private static EditText findEdit(View view)
	{
		if (view instanceof EditText)
		{
			return (EditText)view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				EditText found = findEdit(((ViewGroup)view).getChildAt(i));
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/** The index-th control right of the label. */
	private static View control(View field, int index)
	{
		// Assumes the field's child 1 is a ViewGroup; any other layout throws ClassCastException.
		return ((ViewGroup)((ViewGroup)field).getChildAt(1)).getChildAt(index);
	}

	/**
	 * Each data point gets the Integer data type and a mutable empty options list that tests can
	 * add to; only FixedPulldown is given the two dock options, 11 and 12.
	 */
	private static DataPointMapping mapping(long id, String name, DataPoint.DisplayType displayType, boolean required)
	{
		DataPoint dataPoint = new DataPoint();
		dataPoint.setId(id);
		dataPoint.setName(name);
		dataPoint.setDisplayType(displayType);
		dataPoint.setDataType(DataPoint.DataType.Integer);
		dataPoint.setOptions(new ArrayList<DataPoint.Option>());
		if (displayType == DataPoint.DisplayType.FixedPulldown)
		{
			dataPoint.getOptions().add(option(11, "Dock A"));
			dataPoint.getOptions().add(option(12, "Dock B"));
		}
		DataPointMapping mapping = new DataPointMapping();
		mapping.setDataPoint(dataPoint);
		// Flags are the Required value for required fields and 0 otherwise.
		mapping.setFlags(required ? DataPointMapping.Flag.Required.getValue() : 0);
		return mapping;
	}

	private static DataPoint.Option option(long id, String value)
	{
		DataPoint.Option option = new DataPoint.Option();
		option.setId(id);
		option.setValue(value);
		return option;
	}

	/**
	 * A value of null or an option id of 0 stands for a part that is not stored; Dock stores only
	 * option 12 and Departure only a date.
	 */
	private static Transaction.DataPoint stored(int dataPointId, String value, int optionId)
	{
		Transaction.ServiceDataPoint dataPoint = new Transaction.ServiceDataPoint();
		dataPoint.setDataPointId(dataPointId);
		dataPoint.setValue(value);
		dataPoint.setDataPointOptionId(optionId);
		return dataPoint;
	}
}
