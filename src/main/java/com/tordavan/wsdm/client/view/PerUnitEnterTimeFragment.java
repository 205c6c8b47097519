/*
 * Lets the user edit the time intervals one employee logged against one distribution-center
 * service, with a running total of hours. Each interval is a row showing its date, start and end,
 * and each can be changed through date and time pickers. The row adapter, the add and remove
 * buttons and the total all read and change the one list handed in at creation. selectedPeriods
 * holds the ticked row positions and controls whether the remove button shows. Saving, removing
 * the employee and leaving the screen go through the host activity, which onAttach requires to
 * implement the listener interface.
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
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Employee;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PerUnitEnterTimeFragment extends Fragment {
    /**
     * Row formats: the date as month/day/year, and times on a 12-hour clock with an AM/PM marker.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");
    private TextView totalHours;
    private Employee employee;
    private DistributionCenter.Service centerService;
    private List<DistributionCenter.ServiceTimePeriod> timePeriods;
    private ListView perUnitEnteredTimeIntervalsList;
    private PerUnitEnteredTimeListAdapter perUnitEnteredTimeListAdapter;
    private PerUnitEnterTimeFragmentListener listener;
    /**
     * List indices of rows whose checkbox is ticked. It is created afresh in onAttach and emptied
     * after a removal, because the stored indices no longer match the rows once entries shift.
     */
    private Set<Integer> selectedPeriods;
    private View addInterval;
    private View removeInterval;
    /**
     * Scratch hour and minute values that row binding and the date picker write. Each write
     * replaces the last, so they describe whichever row was touched most recently.
     */
    private int timeInHour;
    private int timeInMinute;
    private int timeOutHour;
    private int timeOutMinute;

    /**
     * Static convenience factory method
     */
    public static PerUnitEnterTimeFragment newInstance(Employee employee, DistributionCenter.Service centerService) {
        PerUnitEnterTimeFragment fragment = new PerUnitEnterTimeFragment();
        // Retaining the instance keeps the employee, service and list fields set here when the
        // activity is recreated, instead of losing them with a new fragment.
        fragment.setRetainInstance(true);
        fragment.setEmployee(employee);
        fragment.setCenterService(centerService);

        // With no service given, timePeriods is never set.
        if ( centerService != null) {
            fragment.setTimePeriods(centerService.getTimePeriods());
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = null;
        // Records in a static field on ShiftActivity which screen is showing; 2 stands for this
        // fragment.
        ShiftActivity.currentActiveFragment = 2;
        rootView = inflater.inflate(R.layout.fragment_per_unit_enter_time, container, false);
        perUnitEnteredTimeIntervalsList = (ListView) rootView.findViewById(R.id.per_unit_time_list);

        // The adapter wraps the same list object that the add and remove handlers change, so
        // notifyDataSetChanged is enough to refresh the rows.
        perUnitEnteredTimeListAdapter = new PerUnitEnteredTimeListAdapter(getActivity(), getTimePeriods());
        perUnitEnteredTimeIntervalsList.setAdapter(perUnitEnteredTimeListAdapter);

        TextView employeeName = (TextView) rootView.findViewById(R.id.employee_name);
        employeeName.setText(getEmployee().getDisplayName());

        Button cancel = (Button) rootView.findViewById(R.id.per_unit_time_entry_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        Button ok = (Button) rootView.findViewById(R.id.per_unit_time_entry_ok_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a failed save the screen stays open so the edits are kept. It only returns to
                // the previous screen after a successful save.
                if ( !saveChangesToDatabase() ) {
                    Log.e(this.getClass().getSimpleName(), "Failed to save changes to data on OK");
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });

        addInterval = rootView.findViewById(R.id.per_unit_time_entry_add_interval);
        addInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new interval starts with time in and time out both set to now, so it adds
                // about zero hours until edited. It is linked to the service by the service id.
                DistributionCenter.ServiceTimePeriod stp = new DistributionCenter.ServiceTimePeriod();
                stp.setDistributionCenterServiceId(getCenterService().getId().intValue());
                stp.setTimeIn(new Date());
                stp.setTimeOut(new Date());
                getTimePeriods().add(stp);
                perUnitEnteredTimeListAdapter.notifyDataSetChanged();
            }
        });

        removeInterval = rootView.findViewById(R.id.per_unit_time_entry_remove_interval);
        removeInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks from the last index down so that removing an entry does not shift the
                // indices still to be visited. Every position held in selectedPeriods is
                // removed, whether or not its row is on screen.
                for (int i = perUnitEnteredTimeIntervalsList.getCount() - 1; i >= 0; i--) {
                    if ( selectedPeriods.contains(i) ) {
                        getTimePeriods().remove(i);
                    }
                }

                // The total is recomputed from the shortened list before the selection is cleared.
                // For example, with rows 0 to 3 and {1, 3} ticked, the loop removes 3 and then 1,
                // and the old rows 0 and 2 become positions 0 and 1.
                calculateTotalHours(getTimePeriods());
                selectedPeriods.clear();
                setIntervalButtonVisibility();
                perUnitEnteredTimeListAdapter.notifyDataSetChanged();
            }
        });

        Button removeEntry = (Button) rootView.findViewById(R.id.time_entry_remove_entry_button);
        removeEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int size = getTimePeriods().size();
                // On confirmation, every time period in this list is removed first, and a failure
                // there leaves the screen open. Only after that succeeds is the employee's entry
                // removed by service id and the screen closed.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Remove Employee")
                        .setMessage("Are you sure you want to remove this employee?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (!listener.removeServiceTimePeriods(getTimePeriods())) {
                                    Log.e(PerUnitEnterTimeFragment.class.getSimpleName(), "Failed to remove time periods");
                                    return;
                                }
                                long empId = employee.getId();
                                // The service id passes through intValue before being widened to
                                // long.
                                long centerserviceId = getCenterService().getId().intValue();
                                listener.removeEmployeeByServiceId( centerserviceId );
                                perUnitEnteredTimeListAdapter.notifyDataSetChanged();
                                getFragmentManager().popBackStack();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        Button commentEntry = (Button) rootView.findViewById(R.id.time_entry_edit_comments);
        commentEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog opens with the service's current comments. OK writes the text only
                // onto the service object, which reaches storage through saveCenterService when
                // the main OK button saves.
                final EditText edit = new EditText(getActivity());
                String comment = getCenterService().getComments();
                edit.setText(comment);
                new AlertDialog.Builder(getActivity())
                        .setTitle("Employee: " + employee.getDisplayName())
                        .setView(edit)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String comment = edit.getText().toString();
                                getCenterService().setComments(comment);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            }
        });
        
        totalHours = (TextView) rootView.findViewById(R.id.sum_hours);
        // Shows the total as soon as the view exists. calculateTotalHours needs totalHours to be
        // found first.
        calculateTotalHours(getTimePeriods());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the remove button in line with the selection each time the screen resumes.
        // removeInterval must already be inflated by onCreateView.
        setIntervalButtonVisibility();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if ( context instanceof PerUnitEnterTimeFragmentListener) {
            listener = (PerUnitEnterTimeFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PerUnitEnterTimeFragmentListener");
        }
        // The selection is rebuilt on every attach, so ticks do not survive the fragment being
        // attached again.
        selectedPeriods = new HashSet<Integer>();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Persistence callbacks the host activity supplies. Their boolean results report success and
     * decide whether the OK and remove-employee handlers close the screen.
     */
    public interface PerUnitEnterTimeFragmentListener {
        boolean saveCenterService(DistributionCenter.Service service);

        boolean saveServiceTimePeriods(List<DistributionCenter.ServiceTimePeriod> timePeriods);

        boolean removeServiceTimePeriods(List<DistributionCenter.ServiceTimePeriod> timePeriods);

        void resetPerUnitTimePeriodsForEmployee(Employee employee);

        boolean removeEmployeeByServiceId(long centerServiceId);
    }

    private Employee getEmployee() {
        return employee;
    }

    private void setEmployee(Employee employee) {
        this.employee = employee;
    }

    private DistributionCenter.Service getCenterService() {
        return centerService;
    }

    private void setCenterService(DistributionCenter.Service centerService) {
        this.centerService = centerService;
    }

    private List<DistributionCenter.ServiceTimePeriod> getTimePeriods() {
        return timePeriods;
    }

    private void setTimePeriods(List<DistributionCenter.ServiceTimePeriod> timePeriods) {
        this.timePeriods = timePeriods;
    }

    /**
     * INVISIBLE, not GONE, keeps the button's space in the layout so the other controls do not
     * move when the selection changes.
     */
    private void setIntervalButtonVisibility() {
        if (selectedPeriods.size() > 0) {
            removeInterval.setVisibility(View.VISIBLE);
        } else {
            removeInterval.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The employee's stored per-unit periods are reset first, then the current list is saved, then
     * the service with its comments. If saving the periods fails, the service save is skipped and
     * false is returned, but the reset stays in effect.
     */
    private boolean saveChangesToDatabase() {
        listener.resetPerUnitTimePeriodsForEmployee(getEmployee());
        boolean success = listener.saveServiceTimePeriods(getTimePeriods());
        if ( success ) {
            success = listener.saveCenterService(getCenterService());
        }

        return success;
    }

    /**
     * Binds one interval per row. The pickers in each row write straight into the
     * ServiceTimePeriod at that position.
     */
    private class PerUnitEnteredTimeListAdapter extends ArrayAdapter<DistributionCenter.ServiceTimePeriod> {
        public PerUnitEnteredTimeListAdapter(Context context, List<DistributionCenter.ServiceTimePeriod> data) {
            super(context, R.layout.per_unit_enter_time_interval_row_item, data);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final DistributionCenter.ServiceTimePeriod timePeriod = getItem(position);
            View result = convertView;

            // Recycled rows are reused. Every listener and text is set again below so nothing
            // carries over from the item the view showed before.
            if (convertView == null) {
                result = LayoutInflater.from(getContext()).inflate(R.layout.per_unit_enter_time_interval_row_item, parent, false);
            }

            CheckBox selected = (CheckBox) result.findViewById(R.id.time_interval_selected);
            // The old listener is detached before setChecked. Otherwise restoring a recycled row's
            // tick would fire the previous row's listener and add or remove the wrong position.
            selected.setOnCheckedChangeListener(null);
            selected.setChecked(selectedPeriods.contains(position));
            selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if ( isChecked ) {
                        // position is boxed to an Integer, so Set.remove(Object) removes that
                        // value rather than an element at an index.
                        selectedPeriods.add(position);
                    } else {
                        selectedPeriods.remove(position);
                    }

                    setIntervalButtonVisibility();
                }
            });

            final TextView start = (TextView) result.findViewById(R.id.start_time);
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar time = Calendar.getInstance();
                    Date timeIn = timePeriod.getTimeIn();
                    time.setTime(timeIn);

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            Calendar now = Calendar.getInstance();
                            Date timeIn = timePeriod.getTimeIn();
                            now.setTime(timeIn);
                            now.set(Calendar.HOUR_OF_DAY, hour);
                            now.set(Calendar.MINUTE, minute);
                            Date d = now.getTime();
                            start.setText(TIME_FORMAT.format(d));
                            timePeriod.setTimeIn(d);
                            calculateTotalHours(getTimePeriods());
                        }
                    }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), false);

                    timePickerDialog.show();
                }
            });

            final TextView end = (TextView) result.findViewById(R.id.end_time);
            end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar time = Calendar.getInstance();
                    Date timeOut = timePeriod.getTimeOut();
                    time.setTime(timeOut);

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            Calendar now = Calendar.getInstance();
                            Date timeOut = timePeriod.getTimeOut();
                            now.setTime(timeOut);
                            now.set(Calendar.HOUR_OF_DAY, hour);
                            now.set(Calendar.MINUTE, minute);
                            Date d = now.getTime();
                            end.setText(TIME_FORMAT.format(d));
                            timePeriod.setTimeOut(d);
                            calculateTotalHours(getTimePeriods());
                        }
                    }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), false);

                    timePickerDialog.show();
                }
            });

            final TextView dateView = (TextView) result.findViewById(R.id.interval_date);
            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens on today's date, not on the interval's date.
                    Calendar date = Calendar.getInstance();
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int date) {
                            // Moves both ends onto the picked day, keeping each end's hour and
                            // minute and setting seconds to zero. month is zero-based, as
                            // DatePicker supplies it and GregorianCalendar expects it.
                            Calendar d = Calendar.getInstance();
                            d = new GregorianCalendar(year, month, date);
                            Date dt = d.getTime();
                            dateView.setText(DATE_FORMAT.format(dt));

                            Calendar ctimeIn = Calendar.getInstance();
                            Date timeIn = timePeriod.getTimeIn();
                            ctimeIn.setTime(timeIn);
                            timeInHour = ctimeIn.get(Calendar.HOUR_OF_DAY);
                            timeInMinute = ctimeIn.get(Calendar.MINUTE);
                            Date dtimeIn = new GregorianCalendar(year, month, date, timeInHour, timeInMinute, 0).getTime();
                            timePeriod.setTimeIn(dtimeIn);

                            Calendar ctimeOut = Calendar.getInstance();
                            Date timeOut = timePeriod.getTimeOut();
                            ctimeOut.setTime(timeOut);
                            timeOutHour = ctimeOut.get(Calendar.HOUR_OF_DAY);
                            timeOutMinute = ctimeOut.get(Calendar.MINUTE);
                            Date dtimeOut = new GregorianCalendar(year, month, date, timeOutHour, timeOutMinute, 0).getTime();
                            timePeriod.setTimeOut(dtimeOut);
                        }
                    }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));

                    datePickerDialog.show();
                }
            });

            // Fills the row's texts. The date column always comes from time in.
            Calendar ttime = Calendar.getInstance();
            Date timeIn = timePeriod.getTimeIn();
            ttime.setTime(timeIn);
            timeInHour = ttime.get(Calendar.HOUR);
            timeInMinute = ttime.get(Calendar.MINUTE);
            start.setText(TIME_FORMAT.format(timeIn));

            Date timeOut = timePeriod.getTimeOut();
            ttime.setTime(timeOut);
            timeOutHour = ttime.get(Calendar.HOUR);
            timeOutMinute = ttime.get(Calendar.MINUTE);
            end.setText(TIME_FORMAT.format(timeOut));

            dateView.setText(DATE_FORMAT.format(timePeriod.getTimeIn()));
            return result;
        }
    }

    /**
     * Adds DateUtils.dateDiff of time in and time out for each interval in milliseconds, converts
     * the sum to hours and shows two decimals. For example, intervals of 3.5 h and 1.25 h show
     * "4.75", and an empty list shows "0.00". It writes to totalHours, so it can only run after
     * onCreateView.
     */
    public void calculateTotalHours(List<DistributionCenter.ServiceTimePeriod> timePeriods) {
        long elapsedMillis = 0;

        Iterator iterator = timePeriods.iterator();
        while ( iterator.hasNext() ) {
            DistributionCenter.ServiceTimePeriod period = (DistributionCenter.ServiceTimePeriod) iterator.next();
            elapsedMillis += DateUtils.dateDiff(period.getTimeIn(), period.getTimeOut(), TimeUnit.MILLISECONDS );
        }

        float hours = (float) elapsedMillis / DateUtils.MILLIS_IN_ONE_HOUR;
        DecimalFormat df = new DecimalFormat("0.00");
        totalHours.setText(df.format(hours));
    }
}
