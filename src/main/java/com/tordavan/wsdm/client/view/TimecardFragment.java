/*
 * Lists the shift's employees, each row with a tappable name and clock cell, together with a
 * break-time picker, a current/total view switch and a complete yes/no switch. All loading and
 * state are delegated to the host activity, which must implement TimecardFragmentListener. A row's
 * clock cell turns green with stop text while the employee's timecard has an open time period, and
 * red with start text otherwise. Tapping the cell opens the signature flow with that state, and
 * tapping the name opens time entry. Marking the timesheet complete first scans every employee's
 * existing timecard for an open period; if one is found, the user must confirm, and those periods
 * are then closed at the current time and saved before complete is set.
 */
package com.tordavan.wsdm.client.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Timecard;
import com.tordavan.wsdm.client.util.MyDialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TimecardFragment extends Fragment {
    private TimecardFragmentListener listener;
    private ArrayList<Employee> employees;
    private ListView employeeList;
    private TimecardListAdapter timecardListAdapter;
    private boolean confirmCloseAllOpenTimecards;
    private RadioGroup timeCompleteYesOrNogroup;
    private RadioButton current;
    private RadioButton total;
    private RadioButton completeYes;
    private RadioButton completeNo;

    public interface TimecardFragmentListener {
        void loadTimecardFragment();
        void loadEnterTimeFragment(Employee employee);
        void loadSignatureFragment(Employee employee, boolean timecardOn);
        void loadTotalTimecardFragment();
        ArrayList<Timecard.TimePeriod> getTimePeriodsForEmployee(Employee employee);
        boolean isTimesheetComplete();
        void setComplete(boolean iscomplete);
        Timecard getExistingTimecardForEmployee(Employee employee);
        Timecard getTimecardForEmployee(Employee employee);
        int getBreaktime();
        void setBreaktime(int breaktime);
    }

    /**
     * Sorts the caller's list in place using Employee's natural order, then keeps a copy, so later
     * changes to the caller's list do not reach this fragment. Retaining the instance keeps the
     * employee list across activity recreation.
     */
    public static  TimecardFragment newInstance(List<Employee> elist) {
        TimecardFragment f = new TimecardFragment();
        f.setRetainInstance(true);
        Collections.sort(elist);
        f.setEmployees(new ArrayList<>(elist));
        return f;
    }

    private  void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder b = view.getWindowToken();
        if (view != null && b != null)
            imm.hideSoftInputFromInputMethod(b, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ShiftActivity.currentActiveFragment = 9;
        final View rootView = inflater.inflate(R.layout.fragment_timesheet, container, false);
        employeeList = (ListView)rootView.findViewById(R.id.timesheet_list);
        // Guards against a fragment created without newInstance, so the adapter always gets a
        // list.
        if (employees == null)
            employees = new ArrayList<>();
        timecardListAdapter = new TimecardListAdapter(this.getActivity(), employees);
        Spinner breaktime_spinner = (Spinner)rootView.findViewById(R.id.timesheet_breaktime_spinner);
        ArrayAdapter<CharSequence> breaktimeAdapter = ArrayAdapter.createFromResource(this.getContext(),
                R.array.breaktime_array, R.layout.myspinner);
        breaktime_spinner.setAdapter(breaktimeAdapter);
        breaktime_spinner.setOnItemSelectedListener(new BreaktimeSelectedListener());
        // Spinner rows are 15 apart, so index equals value divided by 15. For example, 30 gives
        // index 2; a value of 40 also gives index 2, since integer division rounds down.
        int tbreaktime = listener.getBreaktime();
        breaktime_spinner.setSelection(tbreaktime/15) ;
        current = (RadioButton)rootView.findViewById(R.id.current);
        total = (RadioButton)rootView.findViewById(R.id.total);
        completeYes = (RadioButton)rootView.findViewById(R.id.complete_yes);
        completeNo = (RadioButton)rootView.findViewById(R.id.complete_no);
        RadioGroup timeGroup = (RadioGroup)rootView.findViewById(R.id.timesheet_group);
        timeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.total) {
                    listener.loadTotalTimecardFragment();
                }
            }
        });
        // The total view is opened only by a later change to the switch; the current view starts
        // checked.
        current.setChecked(true);

        // The initial state is set before the change listener is attached further down, so showing
        // the stored value does not call setComplete again.
        if (listener.isTimesheetComplete()) {
            completeYes.setChecked(true);
        } else {
            completeNo.setChecked(true);
        }

        timeCompleteYesOrNogroup = (RadioGroup)rootView.findViewById(R.id.complete_group);
        timeCompleteYesOrNogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.complete_yes) {
                    // Every employee is scanned without stopping early; a single open period
                    // anywhere is enough to require confirmation.
                    if (completeYes.isChecked()) {
                        boolean needToAskPermission = false;
                        for (Employee employee : employees) {
                            Timecard timecard = listener.getExistingTimecardForEmployee(employee);
                            if (timecard != null) {
                                Timecard.TimePeriod tp = timecard.getOpenTimePeriod();
                                if (tp != null) {
                                    needToAskPermission = true;
                                }
                            }
                        }
                        if (needToAskPermission)
                            askToMarkThisTimecardComplete();
                        else listener.setComplete(true);
                    }
                } else if (i == R.id.complete_no) {
                    // Switching back to no needs no check and simply clears the complete flag.
                    listener.setComplete(false);
                }
            }
        });

        return rootView;
    }

    /**
     * Each employee's existing timecard that has an open period gets its out time set to now and
     * is saved through the shared database. Employees without an existing timecard are skipped.
     */
    public void CloseAllEmployeesOpenPeriods(boolean markComplete) {
        for (Employee employee : employees) {
            Timecard timecard = listener.getExistingTimecardForEmployee(employee);
            if (timecard != null) {
                Timecard.TimePeriod tp = timecard.getOpenTimePeriod();
                if (tp != null) {
                    tp.setTimeOut(new Date());
                    WSDMClientActivity.getDatabase().getTimecardTimePeriodManager().save(tp);
                }
            }
        }
        // Rows are redrawn so the closed periods show as red start cells.
        timecardListAdapter.notifyDataSetChanged();
        // Complete is set only after all open periods are closed, so a complete timesheet has none
        // running when it goes through this path.
        if (markComplete)
            listener.setComplete(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is attached on every resume, after onCreateView has built it.
        employeeList.setAdapter(timecardListAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TimecardFragmentListener)
            listener = (TimecardFragmentListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement TimecardFragmentListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * OK closes all open periods and marks the timesheet complete. Cancel moves the switch back to
     * no, which fires the change listener and so calls setComplete(false).
     */
    private void askToMarkThisTimecardComplete() {
        MyDialogs.showAlert(this.getActivity(),
                "Verify",
                "One or more employees have running time entries. Tap OK to stop them now and proceed.",
                false,
                null,
                "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CloseAllEmployeesOpenPeriods(true);
                    }
                },
                "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        timeCompleteYesOrNogroup.check(R.id.complete_no);
                    }
                },
                null, null,
                null, null);
    }

    public ArrayList<Employee> getEmployees() {
        return employees;
    }


    public void setEmployees(ArrayList<Employee> employees_list) {
        employees = employees_list;
    }

    private void updateTimeclockState(Employee employee, TextView timeclock_state ) {
        // No open period shows red with start text; an open period shows green with stop text.
        if (!isTimecardOn(employee)) {
            timeclock_state.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.red));
            timeclock_state.setText(R.string.start);
        } else {
            timeclock_state.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.green));
            timeclock_state.setText(R.string.stop);
        }
    }

    /**
     * Here a timecard counts as on exactly while it has an open time period.
     */
    private boolean isTimecardOn(Employee employee) {
        Timecard timecard = listener.getTimecardForEmployee(employee);
        return (timecard.getOpenTimePeriod() != null);
    }

    private void processNameClickForEmployee(Employee employee) {
        listener.loadEnterTimeFragment(employee);
    }

    private void processClockClickForEmployee(Employee employee) {
        // The current on state is passed along so the signature flow knows whether it is starting
        // or stopping time.
        boolean ison = isTimecardOn(employee);
        listener.loadSignatureFragment(employee, ison);
    }

    private class TimecardListAdapter extends ArrayAdapter<Employee> {
        private ArrayList<Employee> dataSet;
        Context context;

        public TimecardListAdapter(Context context, ArrayList<Employee> data) {

            super(context, R.layout.timesheet_row_item, data);
            dataSet = data;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final Employee employee = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            View result = convertView;

            if (result == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.timesheet_row_item, parent, false);
            }

            listener.getTimecardForEmployee(employee);

            // Rows are recycled, so both click handlers are rebound on every call; each captures
            // the employee for this position rather than the one the view was first built for.
            TextView name = (TextView)convertView.findViewById(R.id.employee_name);
            name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        processNameClickForEmployee(employee);
                    }
                });
            final TextView timeclock_state = (TextView)convertView.findViewById(R.id.timeclock_state);
            timeclock_state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    processClockClickForEmployee(employee);
                    // The cell is refreshed right after the load call, showing whatever the
                    // listener changed before returning.
                    updateTimeclockState(employee, timeclock_state);
                }
            });
            name.setText(employee.getDisplayName());
            updateTimeclockState(employee, timeclock_state);
            return convertView;
        }
    }

    private class BreaktimeSelectedListener implements  AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Inverse of the mapping in onCreateView: index 3 stores 45.
            listener.setBreaktime(i*15);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
}
