/*
 * Builds the Android views that edit or show one data point of a transaction, choosing the
 * controls from the data point's display type and reporting every change through the
 * DataPointFieldValueListener given at construction. getDataPointFieldView lays out a label beside
 * a container, and private builders supply the date and time buttons, pulldown spinners and
 * auto-complete lists with an "Add" button. The label's colour acts as the field's state: red when
 * a required field starts empty or a value or selection is cleared, the normal label colour once
 * something is set. Values leave in the fixed text patterns set up by the constructor. New options
 * entered through the add dialog are saved to the database and inserted into the option list that
 * the adapter and validator share; getDataPointImmutableFieldView gives a read-only label and
 * value row.
 */
package com.tordavan.wsdm.client.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tordavan.android.ui.SpinnerAdapterWithBlankOption;
import com.tordavan.android.util.DateUtils;
import com.tordavan.android.util.StringUtils;
import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.WorkOrderFragmentController;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.DataPoint.Option;
import com.tordavan.wsdm.client.model.DataPointMapping;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.util.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * <p/>
 * Factory for creating any of the data point field types.
 */
public class DataPointFieldFactory {

	/**
	 * Used as the context for every created view, for resources and colours, and for hiding the
	 * soft keyboard before pickers and spinners take over.
	 */
	private Activity activity;
	/**
	 * Receives every value change as text, together with its mapping and, for list choices, the
	 * chosen option (null otherwise).
	 */
	private DataPointFieldValueListener listener;

	/**
	 * The two display formats only set button captions; the three dataPoint*ValueFormat fields
	 * below fix the text actually passed to the listener.
	 */
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	/**
	 * Stored form of a Date field: year, month and day as eight digits with no separators.
	 */
	private DateFormat dataPointDateValueFormat;
	private DateFormat dataPointTimeValueFormat;
	/**
	 * Stored form of a DateTime field: the date digits followed by a 24-hour HHmm, twelve digits
	 * in all; it is also used to parse an existing DateTime value.
	 */
	private DateFormat dataPointDateTimeValueFormat;

	public DataPointFieldFactory(Activity activity, DataPointFieldValueListener listener) {
		this.activity = activity;
		this.listener = listener;
		// Every format is built with the activity's configured locale, so the AM/PM markers follow
		// that locale.
		this.dateFormat = new SimpleDateFormat(
				"MM/dd/yyyy",
				activity.getResources().getConfiguration().locale);
		this.timeFormat = new SimpleDateFormat("hh:mm a", activity.getResources().getConfiguration().locale);
		this.dataPointDateValueFormat = new SimpleDateFormat("yyyyMMdd",
				activity.getResources().getConfiguration().locale);
		this.dataPointTimeValueFormat = new SimpleDateFormat("h:mm a",
				activity.getResources().getConfiguration().locale);
		this.dataPointDateTimeValueFormat = new SimpleDateFormat("yyyyMMddHHmm",
				activity.getResources().getConfiguration().locale);
	}

	/**
	 * Returns a horizontal row holding a label (weight 5) and a field container (weight 2), with
	 * the controls picked by the data point's display type. An existing transaction value fills
	 * the controls; overrideValue is only read by the Boolean case and only when there is no
	 * transaction value. Each control reports edits through listener.onDataPointValueSet.
	 */
	public View getDataPointFieldView(final DataPointMapping dataPointMapping,
	                                  final Transaction.DataPoint transactionDataPoint,
	                                  final String overrideValue) {

		LinearLayout result = new LinearLayout(activity);
		result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		result.setOrientation(LinearLayout.HORIZONTAL);

		TextView labelView = new TextView(activity);
		labelView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 5));
		// Required fields get a leading asterisk and start in red; for example a required "Pump"
		// reads "*Pump:".
		labelView.setText(dataPointMapping.isRequired() ? "*" + dataPointMapping.getDataPoint().getName() + ":" :
				dataPointMapping.getDataPoint().getName() + ":");
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		labelView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		labelView.setTextColor(
				dataPointMapping.isRequired() ? ContextCompat.getColor(activity, R.color.red) : ContextCompat
						.getColor(activity, R.color.textColorLabel));
		result.addView(labelView);

		LinearLayout fieldContainerView = new LinearLayout(activity);
		fieldContainerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 2));
		fieldContainerView.setOrientation(LinearLayout.HORIZONTAL);
		fieldContainerView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		// Left padding of 8 is scaled by screen density through toDp.
		fieldContainerView.setPadding(toDp(8), 0, 0, 0);

		result.addView(fieldContainerView);

		// Collected first and added to the container after the switch, because some display types
		// produce two controls (DateTime, InsertablePreferredList).
		List<View> fieldControls = new ArrayList<View>();
		switch (dataPointMapping.getDataPoint().getDisplayType()) {
			case SingleLineText:
				EditText singleLine = new EditText(activity);
				singleLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				//We may want to do this depending on the options.
				singleLine.setLines(1);
				singleLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				singleLine.setMaxLines(1);
				singleLine.setSingleLine();
				// Numeric data types restrict the keyboard: Integer gets TYPE_CLASS_NUMBER alone,
				// Decimal adds the decimal flag so "12.5" can be typed.
				if (
						dataPointMapping.getDataPoint().getDataType() == DataPoint.DataType.Integer ||
								dataPointMapping.getDataPoint().getDataType() == DataPoint.DataType.Decimal
								) {
					singleLine.setInputType(InputType.TYPE_CLASS_NUMBER | (dataPointMapping.getDataPoint().getDataType()
							== DataPoint.DataType.Decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
				}
				// The watcher is attached before the existing value is set, so setText below fires
				// it and the stored value is reported and the label recoloured straight away.
				singleLine.addTextChangedListener(new DataPointValueTextWatcher(labelView,dataPointMapping));
				if (transactionDataPoint != null) singleLine.setText(transactionDataPoint.getValue());
				fieldControls.add(singleLine);
				break;
			case MultiLineText:
				EditText multiLine = new EditText(activity);
				multiLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				multiLine.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				//We may want to do this depending on the options.
				multiLine.setLines(3);
				multiLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				multiLine.setMaxLines(10);
				multiLine.setVerticalScrollBarEnabled(true);
				multiLine.addTextChangedListener(new DataPointValueTextWatcher(labelView,dataPointMapping));
				if (transactionDataPoint != null) multiLine.setText(transactionDataPoint.getValue());
				fieldControls.add(multiLine);
				break;
			case Date:
				// Reset to the normal colour here; makeDatePickerButton and makeTimePickerButton
				// then turn it red again for a required field with no stored value.
				labelView.setTextColor(ContextCompat.getColor(this.activity, R.color.textColorLabel));
				fieldControls.add(makeDatePickerButton(dataPointMapping, transactionDataPoint,labelView, null));
				break;
			case Time:
				labelView.setTextColor(ContextCompat.getColor(this.activity, R.color.textColorLabel));
				fieldControls.add(makeTimePickerButton(dataPointMapping, transactionDataPoint, labelView, null));
				break;
			case DateTime:
				labelView.setTextColor(ContextCompat.getColor(this.activity, R.color.textColorLabel));
				// Both pickers change this one value, so a picked date keeps the picked time and
				// the other way round.
				Calendar dateTime = Calendar.getInstance();
				if (transactionDataPoint != null && transactionDataPoint.getValue() != null) {
					try {
						// A stored value such as twelve digits ending "1430" sets this shared
						// Calendar to 14:30 on that day; if parsing fails it keeps the current
						// date and time.
						dateTime.setTime(dataPointDateTimeValueFormat.parse(transactionDataPoint.getValue()));
					} catch (ParseException e) {
						Log.e(getClass().getSimpleName(), "Could not parse data point date value.", e);
					}
				}
				fieldControls.add(makeDatePickerButton(dataPointMapping, transactionDataPoint,labelView, dateTime));
				fieldControls.add(makeTimePickerButton(dataPointMapping, transactionDataPoint,labelView, dateTime));
				break;
			case FixedPulldown:
				// Options come straight from the data point, unlike the insertable spinner, which
				// works on a copy.
				Spinner fixedSpinner = new Spinner(activity, Spinner.MODE_DROPDOWN);
				final List<Option> dataPointOptions = dataPointMapping.getDataPoint().getOptions();
				fixedSpinner.setLayoutParams(
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
				// SpinnerAdapterWithBlankOption puts a blank row in front of the options, so
				// spinner position p refers to option p - 1.
				fixedSpinner.setAdapter(
						new SpinnerAdapterWithBlankOption(
								new ArrayAdapter<DataPoint.Option>(activity, R.layout.myspinner, dataPointOptions),
								R.layout.spinner_option_blank, activity));

				fixedSpinner.setPadding(0, 20, 50, 20);

				if (transactionDataPoint != null) {
					labelView.setTextColor(ContextCompat.getColor(this.activity, R.color.textColorLabel));
					//There should be id matches?
					for (int i = 0; i < dataPointMapping.getDataPoint().getOptions().size(); i++) {
						Option op = dataPointOptions.get(i);
						if (op != null && op.getId() != null && op.getId() == transactionDataPoint.getDataPointOptionId
								()) {
							// Shifted by one for the blank row: a match at option index 2 selects
							// spinner position 3. With no match the blank row stays selected.
							fixedSpinner.setSelection(i + 1);
							break;
						}
					}
				}

				// Attached after the initial selection; the listener reads the options from the
				// mapping by the same position minus one.
				fixedSpinner.setOnItemSelectedListener(new DataPointValueSelectedListener(labelView,
								dataPointMapping)
				);
				fieldControls.add(fixedSpinner);
				break;
			case InsertablePulldown:
				// The title is the custom-option prefix string plus the data point name.
				View insSpinner = makeInsertableSpinner(labelView,dataPointMapping, transactionDataPoint,
						activity.getString(R.string.work_order_custom_option_title_prefix) + " " + dataPointMapping
								.getDataPoint()
								.getName());
				fieldControls.add(insSpinner);
				break;
			case FixedPreferredList:
				// Free text with suggestions from the options; every edit is reported as raw text,
				// with no option object and no check against the list.
				AutoCompleteTextView fixedPreferredList = new AutoCompleteTextView(activity);
				fixedPreferredList.setLayoutParams(
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
				final List<Option> mutablePreferredListOptions = dataPointMapping.getDataPoint().getOptions();
				fixedPreferredList.setAdapter(
						new ArrayAdapter<DataPoint.Option>(activity, android.R.layout.simple_list_item_1,
								mutablePreferredListOptions));
				fixedPreferredList.addTextChangedListener(new DataPointValueTextWatcher(labelView,dataPointMapping));
				if (transactionDataPoint != null) {
					labelView.setTextColor(ContextCompat.getColor(this.activity, R.color.textColorLabel));
					fixedPreferredList.setText(transactionDataPoint.getValue());
				}
				fieldControls.add(fixedPreferredList);
				break;
			case InsertablePreferredList:
				// Returns the auto-complete field and its "Add" button, both placed into the
				// container.
				List<View> prefList = makeInsertablePreferredList(labelView,dataPointMapping, transactionDataPoint);
				fieldControls.addAll(prefList);
				break;
			case Boolean:
				labelView.setTextColor(ContextCompat.getColor(this.activity, R.color.textColorLabel));
				Switch booleanSwitch = new Switch(activity);
				booleanSwitch.setLayoutParams(
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));

				booleanSwitch.setTextOn(activity.getString(R.string.yes));
				booleanSwitch.setTextOff(activity.getString(R.string.no));
				booleanSwitch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);

				// Without a transaction value, an override of "1" starts the switch on; any other
				// override leaves it off.
				if (transactionDataPoint == null) {
					if ("1".equals(overrideValue)) booleanSwitch.setChecked(true);
				} else {
					// Boolean.valueOf gives true only for the text "true" in any case, which
					// matches what the change listener below stores.
					booleanSwitch.setChecked(Boolean.valueOf(transactionDataPoint.getValue()));
				}
				booleanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						// The value is stored as "true" or "false", with no option.
						listener.onDataPointValueSet(String.valueOf(b), dataPointMapping, null);
					}
				});
				fieldControls.add(booleanSwitch);
				break;
		}
		for (View field : fieldControls) {
			// Gives each control a fresh id from View.generateViewId before it joins the
			// container.
			field.setId(View.generateViewId());
			fieldContainerView.addView(field);
		}
		return result;
	}

	/**
	 * Read-only counterpart of getDataPointFieldView: a label and a text value in the dark primary
	 * colour, with no listener attached.
	 */
	public View getDataPointImmutableFieldView(final DataPointMapping dataPointMapping,
	     final Transaction.DataPoint transactionDataPoint,
	     final String overrideValue) {
		LinearLayout.LayoutParams lparams;

		LinearLayout result = new LinearLayout(activity);
		result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		result.setOrientation(LinearLayout.HORIZONTAL);

		TextView labelView = new TextView(activity);
		lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 5);
		lparams.setMargins(0,4,10,0);
		labelView.setLayoutParams(lparams);
		String tstr = dataPointMapping.getDataPoint().getName() + ":";
		labelView.setText(tstr);
		labelView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		labelView.setTextColor(ContextCompat.getColor(this.activity, R.color.colorPrimaryDark));

		result.addView(labelView);

		// Starts empty, so a missing value shows a blank value column.
		String tDPval = "";
		if (transactionDataPoint != null) {
			// The stored value is shown as it is, with no reformatting for dates, times or
			// booleans.
			tDPval = transactionDataPoint.getValue();
		} else {
			// Only a Boolean field has a fallback: an override of "1" shows "Yes"; other types and
			// other overrides stay blank.
			switch (dataPointMapping.getDataPoint().getDisplayType()) {
				case Boolean:
					if ("1".equals(overrideValue)) {
						tDPval = "Yes";
					}
					break;
			}
		}

		TextView valueView = new TextView(activity);
		lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 5);
		lparams.setMargins(10,4,0,0);
		valueView.setLayoutParams(lparams);
		valueView.setText(tDPval);
		valueView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		valueView.setTextColor(ContextCompat.getColor(this.activity, R.color.colorPrimaryDark));

		result.addView(valueView);
		return result;
	}

	/**
	 * Creates the button that opens a date picker. dateTime is null for a plain Date field; for a
	 * DateTime field it is the Calendar shared with the time button, so picking a date keeps the
	 * chosen time.
	 */
	private View makeDatePickerButton(final DataPointMapping dataPointMapping,
	                                  final Transaction.DataPoint transactionDataPoint,
	                                  final TextView labelView, final Calendar dateTime) {

		final Calendar date = Calendar.getInstance();
		final Button dateButton = new Button(this.activity);

		dateButton.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		dateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		// The label colour comes from whether a stored value exists: normal when one does, red
		// when none does and the mapping is required; otherwise the caller's colour stays.
		if(transactionDataPoint != null && transactionDataPoint.getValue() != null) {
			labelView.setTextColor(ContextCompat.getColor(this.activity,R.color.textColorLabel));
		} else if(dataPointMapping.isRequired()) {
			labelView.setTextColor(ContextCompat.getColor(this.activity, R.color.red));
		}
		dateButton.setText(dateFormat.format(date.getTime()));

		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Hides the soft keyboard of whichever view has focus so it does not cover the
				// dialog.
				View tview = activity.getCurrentFocus();
				if(tview != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tview.getWindowToken(), 0);
				}
				DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker datePicker, int year, int month, int date) {
								// A Date field sends the picked date on its own in the eight-digit
								// yyyyMMdd form.
								if(dateTime == null) {
									listener.onDataPointValueSet(dataPointDateValueFormat.format(
											DateUtils.setDate(new Date(), year, month, date)), dataPointMapping, null);
								} else {
									// A DateTime field's value is given the picked date through
									// DateUtils.setDate and sent in the twelve-digit yyyyMMddHHmm
									// pattern.
									dateTime.setTime(DateUtils.setDate(dateTime.getTime(), year, month, date));
									listener.onDataPointValueSet(dataPointDateTimeValueFormat.format(dateTime.getTime()),
											dataPointMapping, null);
								}
								// Any picked date counts as a value, so a required label leaves
								// red.
								labelView.setTextColor(ContextCompat.getColor(activity, R.color.textColorLabel));
								// The caption is built from the picked day alone through
								// dateFormat (month/day/year), independent of the shared DateTime
								// Calendar.
								dateButton.setText(dateFormat.format(DateUtils.setDate(new Date(), year, month, date)));
							}
						}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
				datePickerDialog.show();
			}
		});
		return dateButton;
	}

	/**
	 * Creates the button that opens a time picker, mirroring makeDatePickerButton; dateTime is
	 * null for a Time field and the shared Calendar for a DateTime field.
	 */
	private View makeTimePickerButton(final DataPointMapping dataPointMapping,
	                                  final Transaction.DataPoint transactionDataPoint,
	                                  final TextView labelView, final Calendar dateTime) {
		final Calendar time = Calendar.getInstance();
		final Button timeButton = new Button(this.activity);
		timeButton.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		timeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		// The caption defaults to the current time; only a Time field with a stored value replaces
		// it.
		Date timeText = time.getTime();
		if (dataPointMapping.getDataPoint().getDisplayType() == DataPoint.DisplayType.Time
				&& transactionDataPoint != null && transactionDataPoint.getValue() != null) {
			// Parses the stored "h:mm a" text, such as "9:30 AM", in the default locale; the
			// caption then shows "09:30 AM". On failure the current time stays.
			SimpleDateFormat some = new SimpleDateFormat("h:mm a");
			try {
				timeText = some.parse(transactionDataPoint.getValue());
			} catch (ParseException e) {
				Log.e(getClass().getSimpleName(), "Could not parse data point time value.", e);
			}
		}

		if(transactionDataPoint != null && transactionDataPoint.getValue() != null) {
			labelView.setTextColor(ContextCompat.getColor(this.activity, R.color.textColorLabel));
		} else if(dataPointMapping.isRequired()) {
			labelView.setTextColor(ContextCompat.getColor(this.activity, R.color.red));
		}

		timeButton.setText(timeFormat.format(timeText));

		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				View tview = activity.getCurrentFocus();
				if(tview != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tview.getWindowToken(), 0);
				}

				TimePickerDialog timePickerDialog = new TimePickerDialog(activity,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker timePicker, int hour, int minute) {
								// This uses the same split as the date picker. A Time field sends
								// only the time, as "h:mm a" (for example "2:05 PM"). The button
								// then shows it as "hh:mm a" ("02:05 PM").
								if(dateTime == null) {
									Date newDateTime = DateUtils.setTime(new Date(), hour, minute, 0, 0);
									listener.onDataPointValueSet(dataPointTimeValueFormat.format(newDateTime),
											dataPointMapping, null);
									// A Time field updates its caption here; in the DateTime
									// branch the caption is left as it was.
									timeButton.setText(timeFormat.format(newDateTime));
								} else {
									// A DateTime field's value gets the picked hour and minute with
									// seconds and milliseconds zeroed, and is sent in the same
									// twelve-digit pattern.
									dateTime.setTime(DateUtils.setTime(dateTime.getTime(), hour, minute, 0, 0));
									listener.onDataPointValueSet(dataPointDateTimeValueFormat.format(dateTime.getTime()),
											dataPointMapping, null);
								}
								labelView.setTextColor(ContextCompat.getColor(activity, R.color.textColorLabel));
							}
						}, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), false);
				timePickerDialog.show();
			}
		});
		return timeButton;
	}

	/**
	 * Builds a spinner over a copy of the data point's options, with a blank row at position 0,
	 * preselecting the option whose id matches the transaction's option id.
	 */
	private View makeInsertableSpinner(final TextView label, final DataPointMapping dataPointMapping,
			final Transaction.DataPoint transactionDataPoint, final String addDialogTitle) {

		Spinner result = new Spinner(activity, Spinner.MODE_DROPDOWN);
		result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// A copy, so the list held by this spinner is separate from the data point's own option
		// list.
		final List<Option> insertableOptions = new ArrayList<Option>(dataPointMapping.getDataPoint().getOptions());
		result.setAdapter(new SpinnerAdapterWithBlankOption(new ArrayAdapter<DataPoint.Option>(activity,
				R.layout.myspinner, insertableOptions), R.layout.spinner_option_blank, activity));
		result.setPadding(0, 20, 50, 20);

		if (transactionDataPoint != null) {
			label.setTextColor(ContextCompat.getColor(this.activity, R.color.textColorLabel));
			//There should be id matches?
			for (int i = 0; i < insertableOptions.size(); i++) {
				DataPoint.Option op = insertableOptions.get(i);
				if (op.getId() != null && op.getId() == transactionDataPoint.getDataPointOptionId()) {
					// Offset by one for the blank row, as in the fixed pulldown.
					result.setSelection(i + 1);
					break;
				}
			}
		}
		result.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

				View tview = activity.getCurrentFocus();
				if(tview != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tview.getWindowToken(), 0);
				}

				// Position 0 is the blank option added by the adapter.
				if (i > 0) {
					// Spinner position i maps to option i - 1; choosing the blank row instead
					// turns the label red and sends nothing.
					Option option = insertableOptions.get(i - 1);
					label.setTextColor(option == null ? ContextCompat.getColor(activity, R.color.red) : ContextCompat
							.getColor(activity, R.color.textColorLabel));

					listener.onDataPointValueSet(option.getValue(), dataPointMapping, option);
				} else {
					label.setTextColor(ContextCompat.getColor(activity, R.color.red));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		return result;
	}

	//Used in the auto-complete list.
	@SuppressLint("AppCompatCustomView")
	public class MyAutoCompleteTextView extends AutoCompleteTextView {

		/**
		 * Kept for the constructors; options holds the sorted list that the adapter and validator
		 * also use, so the add handler can insert into it.
		 */
		private Context ctx;
		/**
		 * Public so the "Add" handler can reach the exact list the adapter and validator were
		 * given.
		 */
		public List<Option> options;

		public MyAutoCompleteTextView(Context context) {
			super(context);
			ctx = context;
		}

		public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
			ctx = context;
			init();
		}

		public MyAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context,attrs,defStyle);
			ctx = context;
			init();
		}

		private void init () {
		}
	}

	private int nop;

	//The worker methods below should be moved elsewhere once the view is formed out. It also needs better error
	// checking and
	//state setting. The refactoring should look for connections between the display type as defined in the
	// DataPoint and
	//the subtype of the field defined in the Transaction.Datapoint. There should be no overlap so that if there is
	// a data error
	//here we add logic to detect and request the definitions to resolve the problem.
	private List<View> makeInsertablePreferredList(final TextView label, final DataPointMapping dataPointMapping,
	                                               final Transaction.DataPoint transactionDataPoint) {
		// Holds the auto-complete field first and the "Add" button second, the order in which they
		// are placed in the row.
		List<View> result = new ArrayList<View>();
		final MyAutoCompleteTextView insertablePreferredList = new MyAutoCompleteTextView(activity);
		insertablePreferredList.
			setLayoutParams( new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1
				)
			);

		// A copy sorted by Option's natural order; the adapter, the validator and options all
		// refer to this one list.
		final List<Option> mutableOptions = new ArrayList<Option>(
			dataPointMapping.getDataPoint().getOptions());

		Collections.sort(mutableOptions);
		insertablePreferredList.options = mutableOptions;
		insertablePreferredList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		final ArrayAdapter<DataPoint.Option> adapter = new ArrayAdapter<DataPoint.Option>(activity,
				android.R.layout.simple_list_item_1, mutableOptions);

		insertablePreferredList.setAdapter(adapter);

		// With this validator, performValidation replaces any text that matches no option with
		// fixText's result.
		insertablePreferredList.setValidator (new Validator(mutableOptions));

		// Runs validation whenever focus changes, so text that matches no option is cleared.
		insertablePreferredList.setOnFocusChangeListener (new FocusListener(insertablePreferredList));

		insertablePreferredList.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s,int start,int before,int count) {
				String sc = s.toString();
				Validator v = (Validator) insertablePreferredList.getValidator();

				// Colours the text red while it matches no option value, ignoring case, and black
				// once it matches.
				boolean b = v.isValid(sc);
				if (!b) {
					nop = 3;
					insertablePreferredList.setTextColor( ContextCompat.getColor(activity,
							R.color.red)
					);
				} else {
					insertablePreferredList.setTextColor( ContextCompat.getColor(activity, R.color.black));
				}
			}
			public void beforeTextChanged(CharSequence s,int start,int count,int after) {
			}
			public void afterTextChanged(Editable s) {

			}
		});
		// Suggestions appear after one typed character.
		insertablePreferredList.setThreshold(1);

		if (transactionDataPoint != null) {
			label.setTextColor(ContextCompat.getColor(activity, R.color.textColorLabel));
			// Fires both text watchers, so the red or black text colour and the length baseline
			// below are set from the stored value.
			insertablePreferredList.setText(transactionDataPoint.getValue());
		}

		insertablePreferredList
				.setOnItemClickListener (new AdapterView.OnItemClickListener () {
					@Override
					//Should the option be kept?
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						// The item is taken from the adapter, so the position refers to the
						// filtered suggestions shown, not the full list.
						Option option = (Option) adapterView.getItemAtPosition(i);
						label.setTextColor(option == null ? ContextCompat
								.getColor(activity, R.color.red) :
								ContextCompat.getColor(activity, R.color.textColorLabel));
						listener.onDataPointValueSet(option.getValue(), dataPointMapping,
								option);
					}
				});
		// Clears the field when text gets shorter than a recorded length. With a stored length of
		// 0 it records the current length; once above 0, growth leaves it unchanged and any drop
		// below it clears the text, turns the label red and resets it to 0. Example: typing "P"
		// records 1, "Pu" keeps 1, backspacing to "" clears; stored text "Pump" records 4 and the
		// first backspace clears it.
		insertablePreferredList.addTextChangedListener(new TextWatcher(){
			int lastlength = 0;

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int before,
			                              int count) {
				WorkOrderFragmentController.nop = 3;
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before,
			                          int count) {
				WorkOrderFragmentController.nop = 4;
			}

			@Override
			public void afterTextChanged(Editable editable) {
				WorkOrderFragmentController.nop = 5;
				if (lastlength > 0) {
					String nstr = editable.toString();
					int newlength = nstr.length();
					if (newlength < lastlength) {
						lastlength = 0;
						// setText("") re-enters this method with lastlength at 0, which records
						// the new length of 0.
						insertablePreferredList.setText("");
						label.setTextColor(ContextCompat.getColor(activity, R.color.red));
					}
				} else {
					String nstr = editable.toString();
					lastlength = nstr.length();
				}
			}
		});

		result.add(insertablePreferredList);

		// Weight 4 beside the field's weight 1.
		Button addButton = new Button(activity);
		addButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 4));
		addButton.setText("Add");
		addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Text typed so far fills the dialog's edit box.
				final String textSoFar = insertablePreferredList.getText().toString();
				showAddNewDialog(dataPointMapping,
						activity.getString(R.string.work_order_custom_option_title_prefix) + " "
								+ dataPointMapping.getDataPoint().getName(), new AddNewOptionListener() {
							@Override
							public void onCancel() {
								// Cancelling empties the auto-complete field.
								insertablePreferredList.setText("");
							}

							@Override
							public void onAddNewOption(Option option) {
								// The new option is saved before it is added to the list and
								// reported.
								WSDMClientActivity.getDatabase().getDataPointOptionManager().save(option);
								List<DataPoint.Option> toptions = insertablePreferredList.options;
								// Inserted at the front of the shared list before setText, so the
								// text watcher's validity check already finds the new value and
								// keeps the text black.
								toptions.add(0, option);
								insertablePreferredList.setText(option.getValue());
								Validator val = (Validator) insertablePreferredList.getValidator();
								// The validator already holds this same list, so resetting it
								// keeps it in step in case the lists ever differ.
								val.resetOptions(toptions);
								// The data point now holds the shared list, so later views built
								// from this mapping include the new option.
								dataPointMapping.getDataPoint().setOptions(toptions);
								label.setTextColor(ContextCompat.getColor
										(activity, R.color.textColorLabel));
								listener.onDataPointValueSet(option.getValue(),
										dataPointMapping, option);
								// Lets the adapter pick up the inserted option so it appears in
								// the suggestions.
								adapter.notifyDataSetChanged();
							}
						}, textSoFar);
			}
		});
		result.add(addButton);
		return result;
	}

	/**
	 * Accepts text only when it equals some option's value, ignoring case; for example "pump"
	 * matches an option "Pump". The options list can be swapped through resetOptions after an
	 * option is added.
	 */
	public class Validator implements AutoCompleteTextView.Validator {
		public List<Option> options;
		public Validator (List<Option> mutableOptions) {
			options = mutableOptions;
		}
		public void resetOptions (List<Option> mutableOptions) {
			options = mutableOptions;
		}
		public boolean isValid (CharSequence text) {
			String ttext = text.toString();
			boolean match = false;
			// Goes through the options in list order and stops at the first match; an empty list
			// makes all text invalid.
			for (Option o : options) {
				String ocs = o.getValue();
				if (ttext.equalsIgnoreCase(ocs)) {
					match = true;
					break;
				}
			}
			return match;
		}
		/**
		 * Returned for text that fails isValid, so performValidation empties such a field.
		 */
		public CharSequence fixText (CharSequence invalidText) {
			return "";
		}
	}
	/**
	 * Triggers validation of the AutoCompleteTextView it is attached to on each gain or loss of
	 * focus.
	 */
	public class FocusListener implements View.OnFocusChangeListener {
		public View currentView;
		public FocusListener (View v) {
			currentView = v;
		}
		@Override
		public void onFocusChange (View v, boolean hasFocus) {
			if (v.getId() == v.getId()) {
				((AutoCompleteTextView) v).performValidation ();
			}
		}

	}

	/**
	 * Shows a non-cancellable dialog with one edit box prefilled with textSoFar. Cancel calls
	 * onCancel; Add calls onAddNewOption with a new option only when the text is not empty, so
	 * empty text closes the dialog without calling either. Returns the shown dialog.
	 */
	private AlertDialog showAddNewDialog(final DataPointMapping dataPointMapping, final String addDialogTitle,
	                                     final AddNewOptionListener addNewOptionListener, final String textSoFar) {

		final EditText customOptionEditText = new EditText(activity);

		//Set the size and put text if any.
		customOptionEditText.setText(textSoFar);
		customOptionEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		customOptionEditText.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout
				.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// setCancelable(false) means the back key or an outside touch does not close it; only its
		// buttons do.
		AlertDialog.Builder adb = new AlertDialog.Builder(activity).setView(customOptionEditText)
				.setTitle(addDialogTitle).setCancelable(false).setNegativeButton(activity
						.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								addNewOptionListener.onCancel();
								dialogInterface.cancel();
							}
						}).setPositiveButton(activity.getString(R.string.add),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								String customOptionText = customOptionEditText.getText().toString();
								if (!StringUtils.isEmpty(customOptionText)) {
									// The typed text passes through Utils.properCase before
									// becoming the option value.
									customOptionText = Utils.properCase(customOptionText);
									Option customOption = new Option();
									customOption.setValue(customOptionText);
									// Marked frequent and tied to this mapping's data point id,
									// narrowed to int.
									customOption.setFrequent(true);
									customOption.setDataPointId(dataPointMapping.getDataPoint().getId().intValue());
									addNewOptionListener.onAddNewOption(customOption);
								}
							}
						});
		AlertDialog ad = adb.create();
		ad.show();

		// getButton returns the buttons only after show(), which is why resizing happens after the
		// dialog is displayed.
		Button xbtn = ad.getButton(AlertDialog.BUTTON_POSITIVE);
		xbtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		xbtn = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
		xbtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		return ad;
	}

	/**
	 * Scales the value by screen density and rounds to nearest by adding 0.5 before truncating; 8
	 * at density 2.625 gives 21.0 + 0.5, truncated to 21.
	 */
	private int toDp(int pixels) {
		return (int) (pixels * this.activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Shared by the free-text fields: after each change it turns the label red for empty text,
	 * otherwise the normal colour, and reports the whole text with no option.
	 */
	private class DataPointValueTextWatcher implements TextWatcher {

		private TextView label;

		private DataPointMapping dataPointMapping;

		public DataPointValueTextWatcher(TextView label, DataPointMapping dataPointMapping) {
			this.label = label;
			this.dataPointMapping = dataPointMapping;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			label.setTextColor(TextUtils.isEmpty(editable.toString()) ? ContextCompat
					.getColor(activity, R.color.red) :
					ContextCompat.getColor(activity, R.color.textColorLabel));
			// Fires on every keystroke and on programmatic setText, so the listener sees each
			// intermediate value.
			listener.onDataPointValueSet(editable.toString(), dataPointMapping, null);
		}
	}

	/**
	 * Listener for the fixed pulldown; position 0 is the blank row, any other position i is option
	 * i - 1 of the mapping's data point.
	 */
	private class DataPointValueSelectedListener implements AdapterView.OnItemSelectedListener {

		private TextView label;
		private DataPointMapping dataPointMapping;

		public DataPointValueSelectedListener(TextView label, DataPointMapping dataPointMapping) {
			this.label = label;
			this.dataPointMapping = dataPointMapping;
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

			View tview = activity.getCurrentFocus();
			if(tview != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tview.getWindowToken(), 0);
			}

			if (i > 0) {
				DataPoint.Option option = dataPointMapping.getDataPoint().getOptions().get(i - 1);
				// An option with an empty value still leaves the label red, though its value is
				// reported anyway.
				label.setTextColor(option == null || option.getValue().isEmpty() ?
						ContextCompat.getColor(activity, R.color.red) :
						ContextCompat.getColor(activity, R.color.textColorLabel));
				listener.onDataPointValueSet(option.getValue(), dataPointMapping, option);
			} else {
				label.setTextColor(ContextCompat.getColor(activity, R.color.red));
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	}

	/**
	 * Callback through which every field control in this factory delivers its current value.
	 */
	public interface DataPointFieldValueListener {
		void onDataPointValueSet(String value, DataPointMapping dataPointMapping, DataPoint.Option option);
	}

	/**
	 * Result of the add dialog: onCancel for the Cancel button, onAddNewOption with the built
	 * option for a non-empty Add.
	 */
	private interface AddNewOptionListener {
		void onCancel();
		void onAddNewOption(Option option);
	}
	/**
	 * Converts an sp size to pixels with the display's scaled density; the float result is
	 * truncated by the cast.
	 */
	public int spToPx(int spval) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spval,
				this.activity.getResources().getDisplayMetrics() );
	}
}
