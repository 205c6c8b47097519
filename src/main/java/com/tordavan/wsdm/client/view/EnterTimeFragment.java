/*
 * Screen for editing one employee's time periods on a timecard. onCreateView loads the periods
 * through the host activity's listener and shows them in a list whose rows open time and date
 * pickers that write straight into the TimePeriod objects and refresh the hours total. Row
 * checkboxes record selected list positions in selectedPeriods, which the remove-interval button
 * reads and clears. Nothing is stored until OK, which resets the employee's periods, saves the
 * edited list and then the timecard. The host must implement EnterTimeFragmentListener, as
 * onAttach enforces.
 */
package com.tordavan.wsdm.client.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Timecard;
import com.tordavan.wsdm.client.model.Timecard.TimePeriod;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class EnterTimeFragment extends Fragment
{
    /**
     * "h:mm a" is a 12-hour format, matching the 12-hour pickers opened from each row.
     */
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
    private EnterTimeFragmentListener listener;
    private Employee employee;
    private List<TimePeriod> timePeriods;
    private EnteredTimeListAdapter enteredTimeListAdapter;
    private ListView enteredTimeIntervalsList;
    private Button addInterval;
    private Button removeInterval;
    /**
     * Holds list positions, not TimePeriod objects, so it is only valid while the list keeps the
     * same order.
     */
    private Set<Integer> selectedPeriods;
    private Timecard timecard;
    private TextView totalHours;

    public static EnterTimeFragment newInstance(Employee employee, Timecard timecard)
    {
        EnterTimeFragment fragment = new EnterTimeFragment();
        // The employee and timecard are kept in fields rather than in an arguments bundle, so
        // retaining the instance is what keeps them across configuration changes.
        fragment.setRetainInstance(true);
        fragment.setEmployee(employee);
        fragment.setTimecard(timecard);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // listener is assigned in onAttach, which runs before onCreateView, so it is set here.
        timePeriods = listener.getTimePeriodsForEmployee(getEmployee());

        View rootView = inflater.inflate(R.layout.fragment_enter_time, container, false);
        enteredTimeIntervalsList = (ListView)rootView.findViewById(R.id.total_time_list);

        enteredTimeListAdapter = new EnteredTimeListAdapter(getActivity(), timePeriods);
        enteredTimeIntervalsList.setAdapter(enteredTimeListAdapter);

        TextView employeeName = (TextView)rootView.findViewById(R.id.employee_name);
        employeeName.setText(getEmployee().getDisplayName());

        CheckBox hourlyCheckBox = (CheckBox)rootView.findViewById(R.id.box_hourly_employee);
        // The checkbox changes the timecard in memory at once; it reaches storage only when OK
        // saves the timecard.
        hourlyCheckBox.setChecked(getTimecard().isHourly());
        hourlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getTimecard().setHourly(isChecked);
            }
        });

        Button cancelButton = (Button)rootView.findViewById(R.id.time_entry_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        Button okButton = (Button)rootView.findViewById(R.id.time_entry_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a failed save the fragment stays open, so the user's edits remain on screen.
                if (!saveChangesToDatabase()) {
                    Log.e(this.getClass().getSimpleName(), "Failed to save changes to data on OK");
                }
                else {
                    getFragmentManager().popBackStack();
                }
            }
        });

        addInterval = (Button)rootView.findViewById(R.id.total_timesheet_time_entry_add_interval);
        addInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePeriod newInterval = new TimePeriod();
                // The timecard must already have an id, because intValue is called on it directly.
                newInterval.setTimecardId(getTimecard().getId().intValue());
                // A new period has a time in of now and no time out, so its row shows the
                // placeholder end text until a time out is picked.
                newInterval.setTimeIn(new Date());
                timePeriods.add(newInterval);
                enteredTimeListAdapter.notifyDataSetChanged();
            }
        });

        removeInterval = (Button)rootView.findViewById(R.id.total_timesheet_time_entry_remove_interval);
        removeInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Walking from the highest index down keeps the lower selected indices valid: with
                // positions 1 and 3 selected in five rows, 3 is removed first, while removing 1
                // first would shift the old 3 to index 2.
                for (int i = enteredTimeIntervalsList.getCount() - 1; i >= 0; i--) {
                    // Selections are read from selectedPeriods, so rows off screen are included.
                    if (selectedPeriods.contains(i)) {
                        TimePeriod timePeriod = timePeriods.remove(i);
                    }
                }

                calculateTotalHours(timePeriods);
                // The set is cleared because its positions no longer match the rows after removal.
                selectedPeriods.clear();
                setIntervalButtonVisibility();
                enteredTimeListAdapter.notifyDataSetChanged();
            }
        });

        Button removeEntry = (Button)rootView.findViewById(R.id.time_entry_remove_entry_button);
        removeEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //set up dialog
                int numPeriods = timePeriods.size();
                new AlertDialog.Builder(getActivity())
                        .setTitle("Remove Entry")
                        .setMessage("Are you sure you want to remove the " + numPeriods + (numPeriods == 1 ? " entry" : " entries") + " for this employee?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The whole list goes to the listener; if it reports failure the
                                // fragment stays open and nothing in memory is changed.
                                if (!listener.removeTimePeriods(timePeriods)) {
                                    Log.e(EnterTimeFragment.class.getSimpleName(), "Failed to remove time periods");
                                    return;
                                }
                                enteredTimeListAdapter.notifyDataSetChanged();

                                getFragmentManager().popBackStack();

                            }})
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        Button commentEntry = (Button)rootView.findViewById(R.id.time_entry_edit_comments);
        commentEntry.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText edit = new EditText(getActivity());
                String comment = timecard.getComments();
                edit.setText(comment);
                // OK changes only the in-memory timecard; the comment is stored when the main OK
                // button saves the timecard.
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                        .setTitle(employee.getDisplayName() + " Timesheet")
                        .setView(edit)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String comment = edit.getText().toString();
                                timecard.setComments(comment);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }
        });

        totalHours = (TextView)rootView.findViewById(R.id.sum_hours);
        calculateTotalHours(timePeriods);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setIntervalButtonVisibility();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new empty selection set is made on every attach, so a retained instance re-attached
        // after a configuration change starts with nothing selected.
        if (context instanceof EnterTimeFragmentListener) {
            listener = (EnterTimeFragmentListener)context;
            selectedPeriods = new HashSet<>();
        }
        else {
            throw new RuntimeException(context.toString() + " must implement EnterTimeFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the host activity after it detaches.
        listener = null;
    }

    private Employee getEmployee() {
        return employee;
    }

    private void setEmployee(Employee employee) {
        this.employee = employee;
    }

    private Timecard getTimecard() {
        return timecard;
    }

    private void setTimecard(Timecard timecard) {
        this.timecard = timecard;
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden button's space in the layout.
     */
    private void setIntervalButtonVisibility() {
        if ( selectedPeriods.size() > 0) {
            removeInterval.setVisibility(View.VISIBLE);
        }
        else {
            removeInterval.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs in order: reset the employee's stored periods, save the current list, then save the
     * timecard only if the periods were saved. Returns false as soon as either save fails.
     */
    private boolean saveChangesToDatabase()
    {
        listener.resetTimePeriodsForEmployee(getEmployee());
        boolean results = listener.saveTimePeriods(timePeriods);
        if (results) {
            results = listener.saveTimecard(timecard);
        }
        return results;
    }

    /**
     * Sums each period's time in to time out in milliseconds, divides by an hour of milliseconds
     * and shows two decimals: periods of 60 and 30 minutes give 5,400,000 ms and display 1.50.
     */
    public void calculateTotalHours(List<TimePeriod> timePeriods) {
        long totalTime = 0;
        for ( TimePeriod tp : timePeriods) {
            totalTime += DateUtils.dateDiff(tp.getTimeIn(), tp.getTimeOut(), TimeUnit.MILLISECONDS);
        }
        float totalTimeHours = (float)totalTime / DateUtils.MILLIS_IN_ONE_HOUR;
        DecimalFormat df = new DecimalFormat("0.00");
        totalHours.setText(df.format(totalTimeHours));
    }

    public interface EnterTimeFragmentListener {
        public ArrayList<TimePeriod> getTimePeriodsForEmployee(Employee employee);
        public boolean saveTimePeriods(List<TimePeriod> timePeriods);
        public boolean saveTimecard(Timecard timecard);
        public void resetTimePeriodsForEmployee(Employee employee);
        public boolean removeTimePeriods(List<TimePeriod> timePeriods);
    }

    /**
     * Rows are bound by position to the shared timePeriods list, so changes the pickers make to a
     * TimePeriod show up in the list and the total without reloading.
     */
    private class EnteredTimeListAdapter extends ArrayAdapter<TimePeriod> {
        public EnteredTimeListAdapter(Context context, List<TimePeriod> data) {
            super(context, R.layout.enter_time_interval_row_item, data);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TimePeriod timePeriod = getItem(position);

            View result = convertView;
            if (result == null) {
                result = LayoutInflater.from(getContext()).inflate(R.layout.enter_time_interval_row_item, parent, false);
            }
            final CheckBox selectionBox = (CheckBox)result.findViewById(R.id.time_interval_selected);
            // The old listener is removed before setChecked because a recycled row still carries a
            // listener for its previous position, which would add or remove the wrong index.
            selectionBox.setOnCheckedChangeListener(null);
            selectionBox.setChecked(selectedPeriods.contains(position));
            selectionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        selectedPeriods.add(position);
                    } else {
                        selectedPeriods.remove(position);
                    }

                    setIntervalButtonVisibility();
                }
            });

            final TextView start = (TextView)result.findViewById(R.id.start_time);

            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens at the current clock time, not at the period's stored time
                    // in.
                    final Calendar timeIn = Calendar.getInstance();
                    TimePickerDialog TP =  new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            // The picked hour and minute are applied to the period's date. Seconds
                            // and milliseconds are kept.
                            Calendar timeIn = Calendar.getInstance();
                            timeIn.setTime(timePeriod.getTimeIn());
                            timeIn.set(Calendar.HOUR_OF_DAY, hour);
                            timeIn.set(Calendar.MINUTE, minute);
                            Date timeInDate = timeIn.getTime();
                            start.setText(TIME_FORMAT.format(timeInDate));

                            timePeriod.setTimeIn(timeInDate);

                            calculateTotalHours(timePeriods);
                        }
                    },timeIn.get(Calendar.HOUR_OF_DAY),timeIn.get(Calendar.MINUTE), false);
                    TP.show();
                }
            });

            final TextView end = (TextView)result.findViewById(R.id.end_time);
            end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Calendar timeOut = Calendar.getInstance();
                    TimePickerDialog TP =  new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            // The picked hour and minute are applied to the time-out date, or to
                            // today's date while the period is still running.
                            Calendar timeOut = Calendar.getInstance();
                            if (timePeriod.getTimeOut() != null) {
                                timeOut.setTime(timePeriod.getTimeOut());
                            }
                            timeOut.set(Calendar.HOUR_OF_DAY, hour);
                            timeOut.set(Calendar.MINUTE, minute);
                            Date timeOutDate = timeOut.getTime();
                            end.setText(TIME_FORMAT.format(timeOutDate));
                            timePeriod.setTimeOut(timeOutDate);

                            calculateTotalHours(timePeriods);
                        }
                    }, timeOut.get(Calendar.HOUR_OF_DAY), timeOut.get(Calendar.MINUTE), false);
                    TP.show();
                }
            });

            final TextView dateView = (TextView)result.findViewById(R.id.interval_date);
            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Calendar date = Calendar.getInstance();
                    DatePickerDialog DP =  new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            // Month is zero-based in both DatePicker and GregorianCalendar. The
                            // period's times move to the picked day, keeping their time of day.
                            Calendar date = new GregorianCalendar(year, month, dayOfMonth);
                            Date picked = date.getTime();
                            dateView.setText(DATE_FORMAT.format(picked));
                            Calendar in = Calendar.getInstance();
                            in.setTime(timePeriod.getTimeIn());
                            Calendar oldDay = new GregorianCalendar(in.get(Calendar.YEAR), in.get(Calendar.MONTH), in.get(Calendar.DAY_OF_MONTH));
                            // Whole days between the old and picked dates, each taken at midnight;
                            // rounding absorbs a 23- or 25-hour day, so a 47-hour gap across a
                            // clock change still gives 2 days.
                            int days = (int)Math.round((picked.getTime() - oldDay.getTimeInMillis()) / (double)TimeUnit.DAYS.toMillis(1));
                            in.add(Calendar.DAY_OF_MONTH, days);
                            timePeriod.setTimeIn(in.getTime());
                            // A running period has no time out, so only the time in is moved.
                            if (timePeriod.getTimeOut() != null) {
                                Calendar out = Calendar.getInstance();
                                out.setTime(timePeriod.getTimeOut());
                                out.add(Calendar.DAY_OF_MONTH, days);
                                timePeriod.setTimeOut(out.getTime());
                            }
                            calculateTotalHours(timePeriods);
                        }
                    },date.get(Calendar.YEAR),date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                    DP.show();
                }
            });

            // Dates are only written when present; with a recycled row and a null time in, the
            // start and date views keep the text of the row's previous position.
            Date timeIn = timePeriod.getTimeIn();
            if ( timeIn != null) {
                start.setText(TIME_FORMAT.format(timeIn));
                dateView.setText(DATE_FORMAT.format(timeIn));
            }
            Date timeOut = timePeriod.getTimeOut();
            if ( timeOut != null) {
                end.setText(TIME_FORMAT.format(timeOut));
            }
            else {
                // Placeholder shown while the period is still open.
                end.setText("    --    ");
            }
            return result;
        }
    }
}
