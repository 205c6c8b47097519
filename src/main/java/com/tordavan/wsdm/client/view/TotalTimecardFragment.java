/*
 * Shows one row per employee on the current timesheet, with that employee's summed hours. It also
 * lets the user switch to the per-period view, mark the timesheet complete or not, pick a break
 * length, and open time entry for an employee. All data comes from and goes to the hosting
 * activity through TotalTimecardFragmentListener, which onAttach requires and onDetach clears. The
 * employee list is one ArrayList shared with the row adapter and refilled in place on each resume.
 * Marking the timesheet complete first checks each listed employee's timecard for an open time
 * period and asks before stopping any it finds.
 */
package com.tordavan.wsdm.client.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Timecard;
import com.tordavan.wsdm.client.util.MyDialogs;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 *
 *         A fragment showing the total hours of each employee on the timesheet.
 *         <p/>
 *         Activities containing this fragment MUST implement the {@link TotalTimecardFragmentListener}
 *         interface.
 */
public class TotalTimecardFragment extends Fragment{

    private RadioButton current;
    private RadioButton total;
    private RadioButton completeYes;
    private RadioButton completeNo;

    /**
     * The same list object is handed to TotalTimeListAdapter in onCreateView, so later changes
     * must be made to its contents, not by replacing the reference. Calling setEmployees after the
     * view exists would leave the adapter showing the old list.
     */
    private ArrayList<Employee> employees = new ArrayList<>();
    private TotalTimecardFragmentListener listener;
    private boolean confirmCloseAllOpenTimecards = false;


    private ListView employeeList;
    private Button addEmployee;
    private TotalTimeListAdapter totalTimeListAdapter;
    private View timecardHeaders;

    public TotalTimecardFragment() {
    }

    /**
     * Builds a fragment holding a sorted copy of the given employees. Collections.sort sorts the
     * argument itself in place, so the caller's list order changes too, and a null list would
     * throw.
     */
    public static TotalTimecardFragment newInstance(final List<Employee> employees) {
        TotalTimecardFragment fragment = new TotalTimecardFragment();
        Collections.sort(employees);
        fragment.setEmployees(new ArrayList<>(employees));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ShiftActivity.currentActiveFragment = 10;
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_total_timesheet, container, false);

        timecardHeaders = rootView.findViewById(R.id.total_list_headers);

        employeeList = (ListView) rootView.findViewById(R.id.total_time_list);
        // Binds the adapter to the employees list created by the field initializer or set by
        // newInstance.
        totalTimeListAdapter = new TotalTimeListAdapter(getActivity(), employees);
        Spinner breaktime_spinner = (Spinner)rootView.findViewById(R.id.total_timesheet_breaktime_spinner);
// Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> breaktimeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.breaktime_array, android.R.layout.simple_spinner_item);
// Apply the adapter to the spinner
        breaktime_spinner.setAdapter(breaktimeAdapter);
        breaktime_spinner.setOnItemSelectedListener(new BreaktimeSelectedListener());
        int tbreaktime = listener.getBreaktime();
        // Spinner positions stand for break lengths in steps of 15, so a stored breaktime of 30
        // selects position 2. Integer division rounds down, so 20 would select position 1.
        breaktime_spinner.setSelection(tbreaktime/15);

        employeeList.setAdapter(totalTimeListAdapter);
        employeeList.setEmptyView(rootView.findViewById(R.id.total_timesheet_empty));
        current = (RadioButton) rootView.findViewById(R.id.current);
        total = (RadioButton) rootView.findViewById(R.id.total);
        completeYes = (RadioButton) rootView.findViewById(R.id.complete_yes);
        completeNo = (RadioButton) rootView.findViewById(R.id.complete_no);
        // These initial checks run before the radio groups get their listeners below, so setting
        // the starting state here does not call setComplete or open the confirmation dialog.
        total.setChecked(true);
        if(listener.isTimesheetComplete()){
            completeYes.setChecked(true);
        }
        else {
            completeNo.setChecked(true);
        }

        RadioGroup timeCurrentOrTotalgroup = (RadioGroup) rootView.findViewById(R.id.total_timesheet_group);
        // Only the current option acts, by asking the activity to show the timecard view;
        // selecting total does nothing here.
        timeCurrentOrTotalgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if(checkedId == R.id.current){
                    listener.loadTimecardFragment();
                }
            }
        });

        RadioGroup timeCompleteYesOrNogroup = (RadioGroup) rootView.findViewById(R.id.total_timesheet_complete_group);
        // Choosing yes goes through an open-period check before the timesheet is marked complete.
        // Choosing no marks it incomplete at once, including when the dialog's Cancel button
        // checks the no button.
        timeCompleteYesOrNogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if(checkedId == R.id.complete_yes){
                    if(completeYes.isChecked()){ //check for open timecards before marking the timesheet complete
                        boolean needToAskPermission = false;
                        // Scans every listed employee and skips those without a timecard; one open
                        // period anywhere is enough to require confirmation.
                        for (Employee employee : employees) {
                            Timecard timecard = listener.getExistingTimecardForEmployee(employee);
                            if (timecard != null) {
                                Timecard.TimePeriod tp = timecard.getOpenTimePeriod();
                                if (tp != null) {
                                    needToAskPermission = true;
                                }
                            }
                        }
                        if (needToAskPermission) {
                            askToMarkThisTimecardComplete();
                        }
                        else {
                            listener.setComplete(true);
                        }

                    }
                }
                else if (checkedId == R.id.complete_no){
                    listener.setComplete(false);
                }
            }
        });

        addEmployee = (Button) rootView.findViewById(R.id.total_timesheet_add_employee);
        // The add button opens a context menu of shift employees instead of acting directly; the
        // menu items are built in onCreateContextMenu.
        registerForContextMenu(addEmployee);
        addEmployee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().openContextMenu(v);
            }
        });


        return rootView;
    }

    /**
     * Asks the user before closing running time entries. OK stops each open period at the current
     * time, saves it, refreshes the rows and marks the timesheet complete. Cancel puts the radio
     * selection back on no.
     */
    private void askToMarkThisTimecardComplete() {
        MyDialogs.showAlert(
                getActivity(),
                "Verify",
                "One or more employees have running time entries. Tap OK to stop them now and proceed.",
                false,
                null,
                "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmCloseAllOpenTimecards = true;
                        // Stops the running periods, as the message says, then marks the timesheet complete.
                        for (Employee employee : employees) {
                            Timecard timecard = listener.getExistingTimecardForEmployee(employee);
                            Timecard.TimePeriod tp = timecard == null ? null : timecard.getOpenTimePeriod();
                            if (tp != null) {
                                // Closing the period now gives it an end time, and the rows are
                                // redrawn from the saved periods after the refresh below.
                                tp.setTimeOut(new Date());
                                WSDMClientActivity.getDatabase().getTimecardTimePeriodManager().save(tp);
                            }
                        }
                        totalTimeListAdapter.notifyDataSetChanged();
                        listener.setComplete(true);
                    }
                },
                "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmCloseAllOpenTimecards = false;
                        // Checking no fires the complete group's listener, which calls
                        // setComplete(false), so the stored state matches the visible selection.
                        completeNo.setChecked(true);
                    }
                },
                null, null,
                null, null
        );
    }
    @Override
    public void onResume(){
        super.onResume();
        // Refills the shared list in place from the activity, so totals reflect entries changed
        // while another fragment was shown. The refilled list is not re-sorted here.
        employees.clear();
        employees.addAll(listener.getEmployeesWithTime());
        totalTimeListAdapter.notifyDataSetChanged();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails here, at attach
        // time, instead of on the first callback.
        if (context instanceof TotalTimecardFragmentListener) {
            listener = (TotalTimecardFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement TotalTimecardFragmentListener");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Each menu entry's item id is its index in this sorted list. onContextItemSelected
        // fetches and sorts the list again and looks up by that id, so both calls rely on
        // getShiftEmployees returning the same employees between showing the menu and picking an
        // entry.
        List<Employee> shiftEmployees = listener.getShiftEmployees();
        Collections.sort(shiftEmployees);
        menu.setHeaderTitle("Select Employee");
        for(int i = 0; i < shiftEmployees.size(); i++){
            Employee e = shiftEmployees.get(i);
            menu.add(0,i,0,e.getDisplayName());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        List<Employee> shiftEmployees = listener.getShiftEmployees();
        Collections.sort(shiftEmployees);
        // For example, with shift employees sorted as A, B, C, picking the second entry gives item
        // id 1 and loads time entry for B.
        Employee e = shiftEmployees.get(item.getItemId());
        listener.loadEnterTimeFragment(e);
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, callbacks that use listener would fail, so they need the fragment to be
        // attached.
        listener = null;
    }

    public ArrayList<Employee> getEmployees() {
        return employees;
    }

    /**
     * Replaces the list reference; this only takes effect if called before onCreateView builds the
     * adapter from it.
     */
    public void setEmployees(ArrayList<Employee> employeeList) {
        this.employees = employeeList;
    }

    /**
     * Each row shows an employee's display name and total hours, both recomputed from the
     * activity's time periods every time the row is drawn.
     */
    private class TotalTimeListAdapter extends ArrayAdapter<Employee> {
        private ArrayList<Employee> dataSet;
        Context context;

        public TotalTimeListAdapter(Context context, ArrayList<Employee> data) {
            super(context, R.layout.total_time_row_item, data);
            this.dataSet = data;
            this.context = context;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Employee employee = getItem(position);

            // Row views are recycled by the ListView; inflate a new one only when none is given.
            View result = convertView;
            if (result == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.total_time_row_item, parent, false);
            }

            // Adds up the millisecond length between each period's time in and time out. The total
            // depends on what DateUtils.dateDiff returns for each pair.
            ArrayList<Timecard.TimePeriod> periods = listener.getTimePeriodsForEmployee(employee);
            long elapsedMillis = 0;
            for (Timecard.TimePeriod period : periods) {
                elapsedMillis += DateUtils.dateDiff(
                        period.getTimeIn(),
                        period.getTimeOut(),
                        TimeUnit.MILLISECONDS);
            }
            //convert the total to hours
            float hours = (float) elapsedMillis / DateUtils.MILLIS_IN_ONE_HOUR;
            // Formats with exactly two decimals, so 1.5 shows as 1.50 and 0.333 as 0.33;
            // DecimalFormat rounds half-even by default.
            DecimalFormat df = new DecimalFormat("0.00");
            String totalTime = df.format(hours);

            TextView name = (TextView) convertView.findViewById(R.id.employee_name);
            TextView total_time = (TextView) convertView.findViewById(R.id.total_hours);
            // A new click listener is set on each bind, so a recycled row always opens the
            // employee it currently shows.
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processNameClickForEmployee(employee);
                }
            });
            name.setText(employee.getDisplayName());
            total_time.setText(totalTime);

            return convertView;
        }
    }

    /**
     * Tapping a name opens the same time entry screen as picking that employee from the add menu.
     */
    private void processNameClickForEmployee(Employee employee) {
        listener.loadEnterTimeFragment(employee);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface TotalTimecardFragmentListener {
        void setComplete(boolean b);

        boolean isTimesheetComplete();

        /**
         * May return null when the employee has no timecard; callers here check for that before
         * asking for an open period.
         */
        Timecard getExistingTimecardForEmployee(Employee employee);

        /**
         * The adapter loops over the result directly to build the row total, so it must not return
         * null.
         */
        ArrayList<Timecard.TimePeriod> getTimePeriodsForEmployee(Employee employee);

        List<Employee> getShiftEmployees();

        /**
         * Source for the list refilled in onResume, separate from getShiftEmployees, which feeds
         * the add menu.
         */
        List<Employee> getEmployeesWithTime();

        void loadEnterTimeFragment(Employee employee);

        void loadTimecardFragment();

        /**
         * Receives break lengths as written by the spinner, always the position times 15.
         */
        void setBreaktime(int i);
        int getBreaktime();
    }

    private class BreaktimeSelectedListener implements AdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(final AdapterView<?> adapterView, View view, final int position, long id) {
            // Stores the break length as position times 15, so position 3 gives 45. This reverses
            // the division used when the spinner's selection is set in onCreateView.
            listener.setBreaktime(position * 15);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    }
}
