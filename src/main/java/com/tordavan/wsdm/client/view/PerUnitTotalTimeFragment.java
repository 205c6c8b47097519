/*
 * Shows, for the selected job, each employee's total logged service time, unit and wage in a list,
 * and lets the user add an employee, open an employee's time entry, or return to the per-unit
 * service screen. The fragment keeps little state of its own: employees, services, jobs and time
 * periods all come from the host activity through PerUnitServiceTotalTimeFragmentListener.
 * onAttach must run before onCreateView, because onCreateView immediately calls the listener. The
 * employees list is shared with the row adapter, so every reload clears and refills that one list
 * and then notifies the adapter. Choosing a job in the spinner sets it on the host and reloads the
 * list by calling onResume.
 */
package com.tordavan.wsdm.client.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class PerUnitTotalTimeFragment extends Fragment {
    /**
     * Holds a private copy of the jobs; getJobs hands out a further copy, so callers cannot change
     * this list.
     */
    private ArrayList<Job> jobs;
    private PerUnitServiceTimeListAdapter perUnitServiceTimeListAdapter;
    /**
     * The same list instance is given to the row adapter, so after the view exists it must be
     * refilled in place with clear/addAll rather than replaced; setEmployees replaces the
     * reference and so only affects the list before onCreateView runs.
     */
    private ArrayList<Employee> employees = new ArrayList<>();
    /**
     * A snapshot taken each time the context menu is built; menu item ids are indexes into this
     * list, and onContextItemSelected resolves them against it.
     */
    private List<Employee> availableShiftEmployees;
    private PerUnitServiceTotalTimeFragmentListener listener;
    private ListView employeeList;
    private View addEmployee;
    private Service service;
    private long shiftSessionId;

    public PerUnitTotalTimeFragment(){ }

    /**
     * setRetainInstance(true) keeps this instance across configuration changes, so the fields set
     * here survive without a Bundle. setEmployees sorts the copy made here, not the caller's list,
     * and the list is refilled from the listener once the view is created.
     */
    public static PerUnitTotalTimeFragment newInstance(List<Employee> employees, long shiftSessionId, List<Job> jobs){
        PerUnitTotalTimeFragment fragment = new PerUnitTotalTimeFragment();
        fragment.setRetainInstance(true);

        fragment.setEmployees(new ArrayList<>(employees));
        fragment.setShiftSessionId(shiftSessionId);
        fragment.setJobs(jobs);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ShiftActivity.currentActiveFragment = 4;
        // Preselects the first job so rows have a job before the spinner reports a selection; an
        // empty job list makes get(0) throw IndexOutOfBoundsException, so at least one job is
        // required.
        listener.setSelectedJob(getJobs().get(0));
        View rootView = inflater.inflate(R.layout.fragment_per_unit_service_total_time, container, false);

        employeeList = (ListView) rootView.findViewById(R.id.per_unit_time_list);
        // getEmployees refills the shared list from the host, and the adapter wraps that same
        // list.
        perUnitServiceTimeListAdapter = new PerUnitServiceTimeListAdapter(this.getActivity(), getEmployees());
        employeeList.setAdapter(perUnitServiceTimeListAdapter);
        employeeList.setEmptyView(rootView.findViewById(R.id.per_unit_service_timesheet_empty));

        addEmployee = rootView.findViewById(R.id.per_unit_time_add_employee);
        // Registering for a context menu lets a plain click open the employee picker through
        // openContextMenu, not only a long press.
        registerForContextMenu(addEmployee);
        addEmployee.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               PerUnitTotalTimeFragment.this.getActivity().openContextMenu(view);
                                           }
                                       }
        );

        Spinner jobSpinner = (Spinner) rootView.findViewById(R.id.spinner_per_unit_job);
        SpinnerAdapter jobAdapter = new JobAdapter(getContext(), getJobs());
        jobSpinner.setAdapter(jobAdapter);
        // Each selection sets the job on the host and reloads the rows for that job.
        jobSpinner.setOnItemSelectedListener(new JobSelectedListener());

        Button saveButton = (Button) rootView.findViewById(R.id.save_per_unit_time);
        // Save and cancel both only return to the per-unit service screen; no data is written
        // here.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.loadPerUnitServiceFragment();
            }
        });

        Button cancelButton = (Button) rootView.findViewById(R.id.cancel_per_unit_time);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.loadPerUnitServiceFragment();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refills the list from the host and sorts it by Employee's natural order, so rows stay
        // sorted after returning from time entry.
        employees.clear();
        employees.addAll(listener.getEmployeesWithServiceCenterTime());
        Collections.sort(employees);
        perUnitServiceTimeListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time instead of at the first
        // listener call.
        if(context instanceof PerUnitServiceTotalTimeFragmentListener) {
            listener = (PerUnitServiceTotalTimeFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PerUnitServiceTotalTimeFragmentListener");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Sorts the list returned by the host in place, so the menu order and the item ids below
        // follow that sorted order.
        availableShiftEmployees = listener.getShiftEmployees();
        Collections.sort(availableShiftEmployees);

        menu.setHeaderTitle("Select Employee");
        // Each item id is the index i in the sorted list, not the employee id, and employees
        // already in the time list are skipped, so ids can have gaps: with shift employees A, B, C
        // and B already listed, the menu holds ids 0 and 2.
        for(int i = 0; i < availableShiftEmployees.size(); ++i){
            Employee e = availableShiftEmployees.get(i);
            long eid = e.getId();
            boolean found = false;
            // Matches by id, not by object identity, so a different Employee instance with the
            // same id counts as already listed.
            for(Employee te : employees){
                long teid = te.getId();
                if(teid == eid){
                    found = true;
                }
            }
            if(!found) {
                menu.add(Menu.NONE, i, Menu.NONE, e.getDisplayName());
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Maps the item id back through the snapshot from onCreateContextMenu; this holds only
        // while that list is unchanged between building the menu and the selection.
        Employee e = availableShiftEmployees.get(item.getItemId());
        listener.loadPerUnitEnterTimeFragment(e);
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, any method that goes through the listener (getEmployees, getService, row
        // binding) would throw a NullPointerException.
        listener = null;
        service = null;
    }

    /**
     * Has a side effect: every call reloads the shared list from the host before returning it.
     */
    public ArrayList<Employee> getEmployees() {
        employees.clear();
        employees.addAll(listener.getEmployeesWithServiceCenterTime());
        return employees;
    }

    /**
     * Sorts the given list in place and adopts it as the shared list.
     */
    public void setEmployees(ArrayList<Employee> employeeList) {
        Collections.sort(employeeList);
        employees = employeeList;
    }

    /**
     * Reads and writes the selected service on the host, not in this fragment.
     */
    public Service getService() {
        return listener.getSelectedService();
    }

    public void setService(Service service) {
        listener.setSelectedService(service);
    }

    public long getShiftSessionId() {
        return shiftSessionId;
    }

    public void setShiftSessionId(long shiftSessionId) {
        this.shiftSessionId = shiftSessionId;
    }

    public List<Job> getJobs() {
        return new ArrayList<>(jobs);
    }

    public void setJobs(List<Job> jobs) {
        this.jobs = new ArrayList<>(jobs);
    }

    /**
     * Called from a row's name click; opens time entry for that row's employee.
     */
    private void processNameClickForEmployee(Employee employee) {
        listener.loadPerUnitEnterTimeFragment(employee);
    }

    public interface PerUnitServiceTotalTimeFragmentListener {
        void loadPerUnitEnterTimeFragment(Employee e);
        List<Employee> getEmployeesWithServiceCenterTime();
        DistributionCenter.Service getOrCreateServiceCenterForEmployee(Employee e);
        ArrayList<DistributionCenter.ServiceTimePeriod> getServiceTimePeriodsForEmployee(Employee e);
        DistributionCenter.Service getServiceCenterForEmployee(Employee e);
        void loadPerUnitServiceFragment();
        List<Employee> getShiftEmployees();
        Service getSelectedService();
        void setSelectedService(Service selectedService);
        void setSelectedJob(Job job);
    }

    private class PerUnitServiceTimeListAdapter extends ArrayAdapter<Employee> {

        /**
         * Refers to the fragment's shared employees list, so refills done by the fragment show up
         * after notifyDataSetChanged.
         */
        private ArrayList<Employee> dataSet;
        Context context;

        public PerUnitServiceTimeListAdapter(Context context, ArrayList<Employee> data) {
            super(context, R.layout.total_time_row_item, data);
            this.dataSet = data;
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Employee employee = getItem(position);

            View result = convertView;
            // The employee's service center supplies the unit and wage shown in the row.
            DistributionCenter.Service centerService = listener.getServiceCenterForEmployee(employee);
            // Recycled rows are reused; a row is inflated only when the list supplies none.
            if (result == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.per_unit_time_row_item, parent, false);
            }

            ArrayList<DistributionCenter.ServiceTimePeriod> periods = listener.getServiceTimePeriodsForEmployee(employee);

            // Sums every period's time-in to time-out span in milliseconds, then converts the
            // total to hours. With no periods the total is 0 and the row shows "0.00".
            long elapsedMillis = 0;
            for (DistributionCenter.ServiceTimePeriod period : periods) {
                elapsedMillis += DateUtils.dateDiff(period.getTimeIn(), period.getTimeOut(), TimeUnit.MILLISECONDS);
            }
            float hours = (float) elapsedMillis / DateUtils.MILLIS_IN_ONE_HOUR;
            // The "0.00" pattern always shows two decimals: 1.5 becomes "1.50" and 2.25 becomes
            // "2.25".
            DecimalFormat df = new DecimalFormat("0.00");
            String totalTime = df.format(hours);

            TextView name = (TextView) convertView.findViewById(R.id.employee_name);
            TextView total_time = (TextView) convertView.findViewById(R.id.total_hours);
            TextView unit = (TextView) convertView.findViewById(R.id.unit);
            TextView wage = (TextView) convertView.findViewById(R.id.wage);
            // The click listener is set on every bind, replacing the one on a recycled row, so a
            // click always targets the employee now shown.
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processNameClickForEmployee(employee);
                }
            });

            name.setText(employee.getDisplayName());
            total_time.setText(totalTime);
            unit.setText(centerService.getUnitValue());
            int wageValue = centerService.getWage();
            // A wage of -1 is shown as "DEF"; any other value is formatted by Utils.formatPrice.
            wage.setText(wageValue == -1 ? "DEF" : Utils.formatPrice(wageValue, false));

            return convertView;
        }
    }

    /**
     * Passes 0 as the layout resource because getJobLabelView inflates its own row.
     */
    private class JobAdapter extends ArrayAdapter<Job> {


        public JobAdapter(Context context, List<Job> objects) {
            super(context, 0, objects);
        }

        @Override
        public @NonNull View getView(int position, View convertView, ViewGroup parent) {
            return getJobLabelView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getJobLabelView(position, convertView, parent);
        }

        /**
         * The closed spinner and its drop-down share this view, so both show the job name at 20sp.
         */
        private View getJobLabelView(int position, View convertView, ViewGroup parent) {
            Job job = getItem(position);

            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            TextView label = (TextView) convertView.findViewById(android.R.id.text1);
            label.setText(job.getName());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            return convertView;
        }
    }

    private class JobSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            listener.setSelectedJob((Job) parent.getItemAtPosition(pos));
            // Calls onResume directly to reload the rows for the newly chosen job; this also runs
            // for the spinner's initial selection.
            onResume();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
