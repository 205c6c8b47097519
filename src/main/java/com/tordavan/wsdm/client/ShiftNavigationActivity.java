/*
 * Runs the shift screen. A side drawer swaps fragments into one content container, and the
 * activity answers those fragments' listener calls for timecards, per-unit service time, remarks,
 * schedule and signatures by reading and saving through the Database managers. Group receipts pass
 * through printGroup, handleNextPrintAction, validateReceiptRequirements, the supervisor and
 * customer signature steps, CreateReceiptRecordAndPrint and PrintReceiptBackground, which then
 * calls handleNextPrintAction again. Single-transaction receipts pass through
 * handleReceiptPrintDialog, the my-prefixed signature steps and PrintMyReceiptBackground, which
 * hands item code 1 to getPrinterConnection; onPrint treats code 1 as a receipt. Both paths pause
 * while a SignatureFragment collects a signature, and signatureActionReceived uses the source
 * number to resume them. The steps share state through fields, including the static
 * printReceiptCollectionObject, so they must run in this order.
 */
package com.tordavan.wsdm.client;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordavan.android.ui.Dialogs;
import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Dock;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.Shift;
import com.tordavan.wsdm.client.model.ShiftComment;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.model.Signature;
import com.tordavan.wsdm.client.model.Timecard;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionGroup;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.persist.TransactionJobDataPointPersister;
import com.tordavan.wsdm.client.persist.TransactionPaymentDataPointPersister;
import com.tordavan.wsdm.client.persist.TransactionServiceDataPointPersister;
import com.tordavan.wsdm.client.util.DatecsPrinter;
import com.tordavan.wsdm.client.util.Utils;
import com.tordavan.wsdm.client.view.EnterTimeFragment;
import com.tordavan.wsdm.client.view.PerUnitEnterTimeFragment;
import com.tordavan.wsdm.client.view.PerUnitServiceFragment;
import com.tordavan.wsdm.client.view.PerUnitTotalTimeFragment;
import com.tordavan.wsdm.client.view.RemarksFragment;
import com.tordavan.wsdm.client.view.ScheduleListFragment;
import com.tordavan.wsdm.client.view.SignatureFragment;
import com.tordavan.wsdm.client.view.TimecardFragment;
import com.tordavan.wsdm.client.view.TotalTimecardFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements nine fragment listener interfaces, so each hosted fragment calls back into this
 * activity for its data and its saves. The load methods below replace the content container, and
 * most of them push the fragment they replace onto the back stack.
 */
public class ShiftNavigationActivity extends ShiftActivity implements
        PerUnitServiceFragment.PerUnitServiceFragmentListener,
        PerUnitTotalTimeFragment.PerUnitServiceTotalTimeFragmentListener,
        PerUnitEnterTimeFragment.PerUnitEnterTimeFragmentListener,
        TimecardFragment.TimecardFragmentListener,
        TotalTimecardFragment.TotalTimecardFragmentListener,
        EnterTimeFragment.EnterTimeFragmentListener,
        RemarksFragment.ShiftCommentListener,
        ScheduleListFragment.ScheduleListFragmentListener,
        SignatureFragment.SignatureFragmentListener {
    private DrawerLayout sideMenu;
    private ListView sideMenuItems;
    private ActionBarDrawerToggle sideMenuToggle;
    private List<Employee> shiftEmployees;
    private Timecard openTimecard;
    private Transaction openTransaction;
    /**
     * Static, so the per-unit time screen finds its service again after the activity is recreated.
     */
    private static Service selectedService;
    /**
     * Job paired with selectedService when an employee's center-service record is looked up or
     * created. setSelectedJob sets it. createPrintShiftSummaryInfo also overwrites it, together
     * with the static selectedService, while it walks the center services. After a summary print,
     * both therefore hold the last service and job that method visited.
     */
    private Job selectedJob;
    private ProgressBar pgsBar;
    private WorkOrderFragmentController workOrderController;
    private TabLayout tabs;
    /**
     * Signature state for the group receipt run. supervisorSignature is kept from one group print
     * run to the next. printReceipt clears customerSignature and customerSignatureRefused at the
     * start of each run. handleDoWeNeedAndHaveCustomerSignature recomputes
     * customerSignatureRequired.
     */
    private Signature supervisorSignature;
    private Signature customerSignature;
    private boolean customerSignatureRefused;
    private boolean customerSignatureRequired;
    /**
     * Inputs held for the group receipt run while signatures are collected. printReceipt sets the
     * printer, the transaction list and the duplicate choice; CreateReceiptRecordAndPrint and the
     * signature lookups read them. createPrintShiftSummaryInfo also assigns printHoldTransactions
     * to the shift's active transactions.
     */
    private DatecsPrinter printHoldPrinter;
    private List<Transaction> printHoldTransactions;
    private Transaction printHoldCurrentTransaction;
    private List<TransactionGroup> printHoldTransactionGroups;
    private boolean printHoldIsWithDuplicate;
    /**
     * Receipt metadata that CreateReceiptRecordAndPrint builds and passes to
     * PrintReceiptBackground.
     */
    private Transaction.ReceiptInfo currentReceiptInfo;
    /**
     * Pending steps of a group print queue. handleNextPrintAction takes the receipt flags first
     * and the summary flag after them, and clears each one before running its step, so the next
     * call moves on to the following step.
     */
    private List<Transaction> needToPrintTransactions;
    private DatecsPrinter needToPrintPrinter;
    private boolean needToPrintReceipt;
    private boolean needToPrintSummary;
    private boolean needToPrintDuplicate;
    /**
     * Static holder for the current shift-summary request. handlePrintSummaries replaces it with a
     * new object on every call.
     */
    private static ShiftSession.PrintSummaryObject printSummaryObject;
    /**
     * Static state of the single-transaction receipt flow. The print button in
     * handleReceiptPrintDialog creates it, and signatureActionReceived reads it for sources 4 and
     * 5 to resume the flow.
     */
    private static Transaction.PrintReceiptCollectionObject printReceiptCollectionObject;
    /**
     * The catch blocks of the print-data builders set this to 1 when reading a transaction's
     * fields throws. The shown code only ever writes it.
     */
    public static int SNAnop = 0;

    /**
     * The layout is set first because initializeSideMenu and the progress bar lookup call
     * findViewById on it. The progress bar is shown and hidden within this one call. The
     * controller receives the ids of the tab bar and of the content container it swaps fragments
     * into, plus the inherited allDataPointsList.
     */
    @Override
    protected void onCreateShiftActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_shift_navigation);

        initializeSideMenu();

        // An existing inherited db is kept, and the field is filled only while it is null.
        // createPrintReceiptObject and mySaveReceiptInTransaction read this field directly instead
        // of calling getDatabase.
        if(db == null) {
            db = getDatabase();
        }
        pgsBar = (ProgressBar) findViewById(R.id.pBar);
        pgsBar.setVisibility(View.VISIBLE);
        LoadingActivity.handleLoadingStuff();

        workOrderController = new WorkOrderFragmentController(this, getDatabase(), R.id.work_order_wizard_tabs, R.id.shift_navigation_content);
        workOrderController.setDataPointList(allDataPointsList);

        pgsBar.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the work-order controller on every resume, including the first one after
        // onCreateShiftActivity creates it.
        workOrderController.refresh();
    }

    /**
     * Enables the action bar home button that the drawer toggle uses to open and close the side
     * menu.
     */
    @Override
    protected void onSetActionBar(Bundle savedInstanceState) {
        super.onSetActionBar(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        sideMenuToggle.syncState();
    }

    /**
     * Passes configuration changes on to the drawer toggle so that its indicator is rebuilt for
     * the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sideMenuToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The drawer toggle gets the first chance at every item, and only items it does not consume
     * reach the switch. The print item returns true after opening a dialog. Every other item
     * returns the parent's result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (!sideMenuToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.main_menu_print:
                    // When ShiftActivity.currentActiveFragment holds 12, 14, 15, 16 or 17, the
                    // print item opens the single-transaction receipt dialog. Any other value
                    // opens the shift summary dialog.
                    if(((ShiftActivity.currentActiveFragment == 15)
                            || (ShiftActivity.currentActiveFragment == 16)
                            || (ShiftActivity.currentActiveFragment == 12)
                            || (ShiftActivity.currentActiveFragment == 17)
                            || (ShiftActivity.currentActiveFragment == 14)))   {
                            handleReceiptPrintDialog();
                        }
                    else {
                        handleSummaryPrintDialog();
                    }
                    break;

                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return result;
    }

    /**
     * Returns whatever the center-service manager computes for this session's id. A null shift
     * throws on getId before the manager is reached.
     */
    public long ValidateCenterServices(ShiftSession shift) {
        long retval = 0;
        retval = getDatabase().getDistributionCenterServiceManager().ValidateCenterServicesByShift(shift.getId());
        return retval;
    }

    /**
     * Scans every transaction of the current shift without stopping early. One incomplete
     * transaction hides the end-shift icon and makes the method return false. A null list, or a
     * list in which every transaction is complete, shows the icon and returns true. Example:
     * completion flags true, false, true set unfinished, so the icon is hidden.
     */
    @Override
    protected boolean isEndShiftAvailable() {
        boolean result = false;

        Database db = getDatabase();
        List<Transaction> tlist = db.getTransactionManager().getTransactions(getShift());
        boolean unfinished = false;
        if (tlist != null) {
            for (Transaction txinfo : tlist) {
                if (txinfo.isComplete() == false) {
                    unfinished = true;
                }
            }
        }
        if (unfinished) {
            showEndShiftIcon(false);
        } else {
            showEndShiftIcon(true);
            result = true;
        }
        return result;
    }

    /**
     * This screen never offers sync.
     */
    @Override
    protected boolean isSyncAvailable() {
        return false;
    }

    @Override
    public WorkOrderFragmentController getWorkOrderController() {
        return workOrderController;
    }

    /**
     * Titles are bound by position: 0 work orders, 1 per-unit services, 2 timesheet, 3 schedule, 4
     * remarks. The switch below uses the same indexes, so reordering the array means reordering
     * the cases too.
     */
    @Override
    public void initializeSideMenu() {
        this.sideMenu = (DrawerLayout) findViewById(R.id.activity_shift_navigation);
        this.sideMenuItems = (ListView) findViewById(R.id.left_drawer);

        String[] sideMenuItemTitles = {
                getString(R.string.shiftnavigation_list_item_workorders),
                getString(R.string.shiftnavigation_list_item_perunitservices),
                getString(R.string.shiftnavigation_list_item_timesheet),
                getString(R.string.shiftnavigation_list_item_schedule),
                getString(R.string.shiftnavigation_list_item_remarks)
        };
        sideMenuItems.setAdapter(new SideMenuItemAdapter(this, sideMenuItemTitles));
        sideMenuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Hides the work-order tabs before every choice. Only case 0 hands the content
                // area back to the controller.
                workOrderController.showTabs(false);
                switch (pos) {
                    case 0:
                        workOrderController.showList();
                        break;
                    // Choices made from the side menu replace the content without adding a
                    // back-stack entry, unlike most of the load methods below.
                    case 1: {
                        getSupportActionBar().setTitle(
                                getString(R.string.shiftnavigation_list_item_perunitservices));
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.shift_navigation_content, PerUnitServiceFragment.newInstance(
                                        getDatabase().getServiceManager().getServices(Service.Type.PerUnit)))
                                .commit();
                        }
                        break;
                    // Lists the regular employees from the employee manager. loadTimecardFragment,
                    // by contrast, lists the employees tied to the current shift.
                    case 2: {
                        getSupportActionBar().setTitle(getString(R.string.shiftnavigation_list_item_timesheet));
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.shift_navigation_content, TimecardFragment.newInstance(
                                        getDatabase().getEmployeeManager().getRegularEmployeeList()))
                                .commit();
                    }
                        break;
                    // Same fragment and same arguments as loadScheduleFragment.
                    case 3: {
                        getSupportActionBar().setTitle(getString(R.string.shiftnavigation_list_item_schedule));
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.shift_navigation_content, ScheduleListFragment.newInstance(
                                        getDatabase().getTransactionManager(), getDatabase().getDataPointManager(),
                                        getDatabase().getTransactionServiceDataPointManager(),
                                        getDatabase().getTransactionJobDataPointManager(),
                                        getDistributionCenter(), getWorkOrderController(), getShift()
                                ))
                                .commit();

                    }
                        break;
                    // Passes the result of the shift-comment manager's getAll. getCommentForType,
                    // by contrast, queries by session id and comment type.
                    case 4: {
                        getSupportActionBar().setTitle(
                                getString(R.string.shiftnavigation_list_item_remarks));
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.shift_navigation_content, RemarksFragment.newInstance(
                                            getDatabase().getShiftCommentManager().getAll()))
                                .commit();
                    }
                    break;
                }
                // Marks the chosen row and closes the drawer after the content swap has been
                // committed.
                sideMenuItems.setItemChecked(pos, true);
                sideMenu.closeDrawer(sideMenuItems);
            }
        });
        // The toggle invalidates the options menu whenever the drawer opens or closes, so the menu
        // is rebuilt for the new state. When the drawer opens, its view is also brought to the
        // front of the layout's children.
        sideMenuToggle = new ActionBarDrawerToggle(this, sideMenu, R.string.shiftnavigation_side_menu_show, R.string.shiftnavigation_side_menu_hide) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerView.bringToFront();
                supportInvalidateOptionsMenu();
            }
        };

        sideMenu.addDrawerListener(sideMenuToggle);
    }

    public void onGoToWorkorderList() {
        workOrderController.showList();

    }

    /**
     * Walks the shift employees and keeps those with at least one time period.
     * getTimePeriodsForEmployee goes through getOrCreateTimecard, so this call can create an empty
     * timecard for every shift employee who has none.
     */
    @Override
    public List<Employee> getEmployeesWithTime() {
        List<Employee> employees = getShiftEmployees();

        List<Employee> employeesWithTime = new ArrayList<>();

        for (Employee e : employees) {
            if (getTimePeriodsForEmployee(e).size() > 0) {
                employeesWithTime.add(e);
            }
        }

        return employeesWithTime;
    }

    /**
     * Keeps the employees whose center-service record for the current selectedService and
     * selectedJob has at least one time period. A missing record (a null list) and an empty list
     * both leave the employee out. Set those two fields before calling, as
     * createPrintShiftSummaryInfo does.
     */
    @Override
    public List<Employee> getEmployeesWithServiceCenterTime() {
        List<Employee> employees = getShiftEmployees();

        List<Employee> employeesWithTime = new ArrayList<>();
        for (Employee e : employees) {
            ArrayList<DistributionCenter.ServiceTimePeriod> serviceTimePeriodList = getServiceTimePeriodsForEmployee(e);
            if((serviceTimePeriodList != null) && (serviceTimePeriodList.size() > 0)) {
                getServiceTimePeriodsForEmployee(e);
                employeesWithTime.add(e);
            }
        }

        return employeesWithTime;
    }

    /**
     * Not added to the back stack, matching the schedule entry in the side menu.
     */
    @Override
    public void loadScheduleFragment() {
        getSupportActionBar().setTitle(getString(R.string.shiftnavigation_list_item_schedule));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.shift_navigation_content, ScheduleListFragment.newInstance(
                        getDatabase().getTransactionManager(), getDatabase().getDataPointManager(),
                        getDatabase().getTransactionServiceDataPointManager(),
                        getDatabase().getTransactionJobDataPointManager(),
                        getDistributionCenter(), getWorkOrderController(), getShift()
                ))
                .commit();
    }

    /**
     * Pushed onto the back stack under this class's simple name, so Back returns to the fragment
     * it replaced.
     */
    @Override
    public void loadTimecardFragment() {
        TimecardFragment fragment = TimecardFragment.newInstance(getShiftEmployees());
        getSupportActionBar().setTitle(getString(R.string.shiftnavigation_list_item_timesheet));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.shift_navigation_content, fragment)
                .addToBackStack(getClass().getSimpleName())
                .commit();
    }

    /**
     * Leaves the action bar title unchanged, unlike the other load methods.
     */
    @Override
    public void loadPerUnitServiceFragment() {
        PerUnitServiceFragment fragment = PerUnitServiceFragment.newInstance(
                getDatabase().getServiceManager().getServices(Service.Type.PerUnit));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.shift_navigation_content, fragment)
                .addToBackStack(getClass().getSimpleName())
                .commit();
    }

    /**
     * getTimecardForEmployee creates the timecard when the employee has none for this shift, so
     * opening this screen is enough to create that record.
     */
    @Override
    public void loadEnterTimeFragment(Employee employee) {
        EnterTimeFragment fragment = EnterTimeFragment.newInstance(employee, getTimecardForEmployee(employee));
        getSupportActionBar().setTitle(getString(R.string.enter_time_employee));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.shift_navigation_content, fragment)
                .addToBackStack(getClass().getSimpleName())
                .commit();
    }

    /**
     * Uses getOrCreateServiceCenterForEmployee, so selectedService and selectedJob must already
     * hold the service and job being timed. If no center-service record exists, opening the screen
     * creates one.
     */
    @Override
    public void loadPerUnitEnterTimeFragment(Employee employee) {
        PerUnitEnterTimeFragment fragment = PerUnitEnterTimeFragment.newInstance(employee, getOrCreateServiceCenterForEmployee(employee));
        getSupportActionBar().setTitle(getString(R.string.enter_time_employee));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.shift_navigation_content, fragment)
                .addToBackStack(getClass().getSimpleName())
                .commit();
    }

    @Override
    public void loadTotalTimecardFragment() {
        // Lists only employees with at least one period. Building that list can create timecards,
        // as described at getEmployeesWithTime.
        TotalTimecardFragment fragment = TotalTimecardFragment.newInstance(getEmployeesWithTime());

        getSupportActionBar().setTitle(getString(R.string.shiftnavigation_list_item_timesheet));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.shift_navigation_content, fragment)
                .addToBackStack(getClass().getSimpleName())
                .commit();
    }

    /**
     * isOn false titles the screen for time in, and true titles it for time out. The session
     * passed in comes from the shift-session manager's getOpenShift, not from getShift.
     * signatureActionReceived handles source 1 by calling updateTimePeriodForEmployee, which opens
     * or closes a period.
     */
    @Override
    public void loadSignatureFragment(Employee employee, boolean isOn) {
        String titleText;
        if(isOn == false) {
            titleText = employee.getDisplayName() + " - Time In";
        }
        else {
            titleText = employee.getDisplayName() + " - Time Out";
        }

        // source 1: timecard signature
        SignatureFragment fragment = SignatureFragment.newInstance(employee
                , getDatabase().getShiftSessionManager().getOpenShift(),
                titleText,
                1
        );
        getSupportActionBar().setTitle(getString(R.string.employee_signature_title));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.shift_navigation_content, fragment)
                .addToBackStack(getClass().getSimpleName())
                .commit();
    }

    @Override
    public void loadPerUnitTotalTimeFragment(Service service) {
        // Stores the service in the static field before the fragment is built, so center-service
        // lookups made later from that screen use this service.
        this.selectedService = service;
        // Jobs come from the service-to-job mapping manager, called with its boolean argument set
        // to true. The fragment receives the shift employees, the session id and those jobs.
        List<Job> jobs = getDatabase().getServiceJobMappingManager().getSecondaryObjects(service, true);
        PerUnitTotalTimeFragment fragment = PerUnitTotalTimeFragment.newInstance(getShiftEmployees(), getShift().getId(), jobs);
        getSupportActionBar().setTitle(service.getName());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.shift_navigation_content, fragment)
                .addToBackStack(getClass().getSimpleName())
                .commit();
    }

    @Override
    public Timecard getTimecardForEmployee(Employee employee) {
        return getDatabase().getTimecardManager().getOrCreateTimecard(employee, getShift());
    }

    /**
     * Sets the flag on the session returned by getShift and saves that session through the
     * shift-session manager. setBreaktime follows the same pattern.
     */
    @Override
    public void setComplete(boolean isComplete) {

        getCurrentShiftSession().setTimesheetComplete(isComplete);
        getDatabase().getShiftSessionManager().save(getCurrentShiftSession());
    }

    @Override
    public boolean isTimesheetComplete() {
        return getCurrentShiftSession().isTimesheetComplete();
    }

    @Override
    public int getBreaktime() {
        return getCurrentShiftSession().getBreaktime();
    }

    @Override
    public void setBreaktime(int breaktime) {
        getCurrentShiftSession().setBreaktime(breaktime);
        getDatabase().getShiftSessionManager().save(getCurrentShiftSession());
    }

    /**
     * The lookup is keyed by employee, current shift, selectedService and selectedJob. Callers
     * such as getServiceTimePeriodsForEmployee treat a null result as meaning no record exists.
     */
    @Override
    public DistributionCenter.Service getServiceCenterForEmployee(Employee employee) {
        return getDatabase().getDistributionCenterServiceManager().getCenterServiceByEmployee(employee, getShift(), selectedService, selectedJob);
    }

    /**
     * Uses the same key as getServiceCenterForEmployee, but asks the manager to create the record
     * when it is absent.
     */
    @Override
    public DistributionCenter.Service getOrCreateServiceCenterForEmployee(Employee employee) {
        return getDatabase().getDistributionCenterServiceManager().getOrCreateCenterService(employee, getShift(), selectedService, selectedJob);
    }

    /**
     * Toggles the employee's clock state. If the timecard has an open period, that period is
     * closed now, either with the stop signature or marked refused-to-sign-out when the signature
     * is unsigned. Otherwise a new period opens now, with the start signature or a
     * refused-to-sign-in mark. A closed period for which dateDiff reports zero minutes is removed
     * instead of saved, and the method returns before the signature mapping is written.
     */
    private void updateTimePeriodForEmployee(Employee employee, Signature signature) {
        Timecard timecard = getTimecardForEmployee(employee);

        Timecard.TimePeriod tp = timecard.getOpenTimePeriod();
        if (tp != null) {
            tp.setTimeOut(new Date());
            tp.setTimecardId(timecard.getId().intValue());
            if (signature.isSigned()) {
                tp.setStopSignatureId(signature.getId().intValue());
                tp.setRefusedToSignOut(false);
            } else {
                tp.setStopSignatureId(0);
                tp.setRefusedToSignOut(true);
            }

            if (DateUtils.dateDiff(tp.getTimeIn(), tp.getTimeOut(), TimeUnit.MINUTES) == 0) {
                boolean success = getDatabase().getTimecardTimePeriodManager().remove(tp);
                if (!success) {
                    Log.e(getClass().getSimpleName(), "Failed to remove empty time period on updateTimePeriodForEmployee");
                }
                return;
            }
        } else {
            tp = new Timecard.TimePeriod();
            tp.setTimecardId(timecard.getId().intValue());
            if (signature.isSigned()) {
                tp.setStartSignatureId(signature.getId().intValue());
                tp.setRefusedToSignIn(false);
            } else {
                tp.setStartSignatureId(0);
                tp.setRefusedToSignIn(true);
            }
            tp.setTimeIn(new Date());
        }
        // The signature id is mapped to the timecard even when the signature is unsigned.
        // signatureActionReceived, the caller shown, saves the signature before this runs.
        List<Integer> signatureId = Arrays.asList(signature.getId().intValue());
        getDatabase().getTimecardTimePeriodMappingPersister().map(tp.getTimecardId(), signatureId);

        // A failed save is only logged; the caller is not told.
        boolean success = getDatabase().getTimecardTimePeriodManager().save(tp);

        if (!success) {
            Log.e(getClass().getSimpleName(), "Failed to save timecard on updateTimePeriodForEmployee");
        }
    }

    /**
     * Resolves the session's shift id to a Shift and lists the employees assigned to that shift.
     */
    @Override
    public List<Employee> getShiftEmployees() {
        return getDatabase().getEmployeeManager().getEmployeeList(getDatabase().getShiftManager().get(getShift().getShiftId()));
    }

    @Override
    public Timecard getExistingTimecardForEmployee(Employee employee) {
        return getDatabase().getTimecardManager().getTimecard(employee, getShift());
    }

    /**
     * Returns a new list copied from the timecard, which callers may edit. A missing timecard or a
     * null period list yields an empty list, so the result is never null.
     */
    @Override
    public ArrayList<Timecard.TimePeriod> getTimePeriodsForEmployee(Employee employee) {
        ArrayList<Timecard.TimePeriod> result = new ArrayList<>();
        Timecard timecard = getTimecardForEmployee(employee);
        if (timecard != null) {
            if (timecard.getTimePeriods() != null) {
                result = new ArrayList<>(timecard.getTimePeriods());
            }
        }
        return result;
    }

    /**
     * Returns null, not an empty list, when no center-service record matches.
     * getEmployeesWithServiceCenterTime checks for that null.
     */
    @Override
    public ArrayList<DistributionCenter.ServiceTimePeriod> getServiceTimePeriodsForEmployee(Employee employee) {
        DistributionCenter.Service service = getServiceCenterForEmployee(employee);
        return service == null ? null : new ArrayList<>(service.getTimePeriods());
    }

    @Override
    public boolean saveTimecard(Timecard timecard) {
        return getDatabase().getTimecardManager().save(timecard);
    }

    @Override
    public boolean saveCenterService(DistributionCenter.Service centerService) {
        return getDatabase().getDistributionCenterServiceManager().save(centerService);
    }

    /**
     * Saves each period that has a start time. Open periods (no time out) are always saved, and
     * closed ones only when dateDiff reports more than zero minutes. Periods without a start time
     * and zero-minute closed periods are passed over but still count as success. The first failed
     * save returns false and leaves earlier saves in place. An empty list returns true.
     */
    @Override
    public boolean saveTimePeriods(List<Timecard.TimePeriod> timePeriods) {
        boolean saved = false;
        for (Timecard.TimePeriod tp : timePeriods) {
            Date timein = tp.getTimeIn();
            Date timeout = tp.getTimeOut();

            if (timein != null) {
                if (timeout == null) {
                    boolean success = getDatabase().getTimecardTimePeriodManager().save(tp);
                    if (!success) {
                        return saved;
                    }
                } else {
                    if (DateUtils.dateDiff(timein, timeout, TimeUnit.MINUTES) > 0
                            && !getDatabase().getTimecardTimePeriodManager().save(tp)) {
                        return saved;
                    }
                }
            }
        }
        saved = true;
        return saved;
    }

    /**
     * Unlike saveTimePeriods, this has no open-period case: only periods with more than zero
     * minutes between time in and time out are saved. The first failure returns false, and earlier
     * saves stay in place.
     */
    @Override
    public boolean saveServiceTimePeriods(List<DistributionCenter.ServiceTimePeriod> timePeriods) {
        boolean saved = false;
        for (DistributionCenter.ServiceTimePeriod tp : timePeriods) {

            if (DateUtils.dateDiff(tp.getTimeIn(), tp.getTimeOut(), TimeUnit.MINUTES) > 0
                    && !getDatabase().getDistributionCenterServiceTimePeriodManager().save(tp)) {
                return saved;
                }
            }

        saved = true;
        return saved;
    }

    /**
     * Removes periods one at a time and returns false at the first failure, leaving earlier
     * removals done. An empty list returns true.
     */
    @Override
    public boolean removeTimePeriods(List<Timecard.TimePeriod> timePeriods) {
        boolean removed = false;
        for (Timecard.TimePeriod tp : timePeriods) {
            if(!getDatabase().getTimecardTimePeriodManager().remove(tp)) {
                return removed;
            }
        }
        removed = true;
        return removed;
    }

    /**
     * Follows the same pattern as removeTimePeriods, for center-service periods.
     */
    @Override
    public boolean removeServiceTimePeriods(List<DistributionCenter.ServiceTimePeriod> timePeriods) {
        boolean removed = false;
        for (DistributionCenter.ServiceTimePeriod tp : timePeriods) {
            if(!getDatabase().getDistributionCenterServiceTimePeriodManager().remove(tp)) {
                return removed;
            }
        }
        removed = true;
        return removed;
    }

    /**
     * Deletes the center-service row whose id equals serviceId, using a where-clause string.
     * Returns true when the manager reports at least one removed row.
     */
    @Override
    public boolean removeEmployeeByServiceId(long serviceId) {
        int count = getDatabase().getDistributionCenterServiceManager().remove("id = " + serviceId);
        return count > 0;
    }

    /**
     * Goes through getTimecardForEmployee, so a missing timecard is created before it is cleared.
     */
    @Override
    public void resetTimePeriodsForEmployee(Employee employee) {
        Timecard t = getTimecardForEmployee(employee);
        getDatabase().getTimecardTimePeriodManager().clearAllTimePeriods(t);
    }

    /**
     * Clears the periods of the record that matches selectedService and selectedJob. The lookup
     * returns null when no record exists, and that null is passed to the clearing call unchanged.
     */
    @Override
    public void resetPerUnitTimePeriodsForEmployee(Employee employee) {
        DistributionCenter.Service service = getServiceCenterForEmployee(employee);
        getDatabase().getDistributionCenterServiceTimePeriodManager().clearAllTimePeriods(service);
    }


    @Override
    public boolean saveComment(ShiftComment comment) {
        return getDatabase().getShiftCommentManager().save(comment);
    }

    /**
     * Queries by this session's id and the type's numeric value. Returns the first row's text, or
     * null when no row matches.
     */
    @Override
    public String getCommentForType(ShiftComment.CommentType type) {
        List<ShiftComment> list = getDatabase().getShiftCommentManager().get(
                "shift_session_id = " + getShift().getId() + " AND type_id = " + type.getValue()
        );

        return list.size() > 0 ? list.get(0).getComment() : null;
    }

    /**
     * The signature is saved first, for every source, before any routing happens. Source 3 records
     * a refusal when the customer signature is unsigned. Sources 4 and 5 do nothing when the
     * single-transaction flow has no active request object.
     */
    @Override
    public void signatureActionReceived(Employee employee, Signature signature, Bitmap bitmap, int source) {
        getDatabase().getSignatureManager().save(signature);

        // sources: 1 timecard, 2/3 group receipt supervisor/customer, 4/5 single receipt supervisor/customer
        if(source == 1) {
            updateTimePeriodForEmployee(employee, signature);
        }
        else
        if(source == 2) {
            supervisorSignature = signature;
            handleDoWeNeedAndHaveCustomerSignature();
        }
        else if(source == 3) {
            customerSignature = signature;
            customerSignatureRefused = !signature.isSigned();
            CreateReceiptRecordAndPrint();
        }
        else if(source == 4) {
            if(printReceiptCollectionObject != null) {
                printReceiptCollectionObject.supervisorSignature = signature;
                myHandleDoWeNeedAndHaveCustomerSignature();
            }
        }
        else if(source == 5) {
            if(printReceiptCollectionObject != null) {
                printReceiptCollectionObject.customerSignature = signature;
                myDoPrintMyReceiptBackground();
            }
        }
    }

    /**
     * Returns the same object as getShift(), exposed through the listener interface.
     */
    @Override
    public ShiftSession getCurrentShiftSession() {
        return getShift();
    }

    @Override
    public Employee getSupervisor() {
        return getShift().getSupervisor();
    }
    @Override
    public void setSelectedService(Service service){
        selectedService = service;
    }
    @Override
    public  Service getSelectedService(){
        return selectedService;
    }
    @Override
    public  void setSelectedJob(Job job){
        selectedJob = job;
    }

    /**
     * The item code picks the path. Codes 1 and 3 print the object passed in. Any other code shows
     * the print choice dialog for the controller's open transaction group when one exists, and
     * otherwise falls back to the parent's onPrint.
     */
    @Override
    public void onPrint(DatecsPrinter printer, int whichItemToPrint, Object whatItemToPrint){
        // item 1: receipt, 2: ignored, 3: shift summary
        if(whichItemToPrint == 2) {
            return;
        }
        else if(whichItemToPrint == 3) {
            // Keeps the printer and prints only when the printer, the request and its prebuilt
            // shift info all exist. A printer exception is logged and swallowed.
            printHoldPrinter = printer;
            ShiftSession.PrintSummaryObject desiredPrintSummaryObject = (ShiftSession.PrintSummaryObject) whatItemToPrint;

            if ((printer != null)
                && (desiredPrintSummaryObject != null)) {
                try {
                    if (desiredPrintSummaryObject.printShiftInfo != null) {
                        printer.printShiftSummary(desiredPrintSummaryObject.printShiftInfo);
                    }
                }
                catch (Exception e) {
                    Log.e("onPrint", "Error in PrintSummaryJob section", e);
                }
            }
        }

        else if(whichItemToPrint == 1) {
            // Keeps the printer and prints only when both the printer and the request exist. If
            // wantReceipt is set but no printReceiptObject was built, no receipt prints, but the
            // summary step still runs.
            printHoldPrinter = printer;
            Transaction.PrintReceiptCollectionObject desiredReceiptCollectionObject
                    = (Transaction.PrintReceiptCollectionObject) whatItemToPrint;
            if ((printer != null)
                    && (desiredReceiptCollectionObject != null)) {
                try {
                    if(desiredReceiptCollectionObject.wantReceipt == true) {
                        if(desiredReceiptCollectionObject.printReceiptObject != null) {
                            // The receipt record is saved right after the first copy prints and
                            // before the duplicate. An exception from either receipt copy skips the
                            // summary step below.
                            if (printer.printReceipt(null, getDistributionCenter(), null, desiredReceiptCollectionObject.printReceiptObject))
                                mySaveReceiptInTransaction(desiredReceiptCollectionObject);
                            if(desiredReceiptCollectionObject.wantDuplicate == true) {
                                printer.printReceipt(null, getDistributionCenter(), null, desiredReceiptCollectionObject.printReceiptObject);
                            }
                        }
                    }
                    // The summary prints from a one-element list that holds only this transaction,
                    // using the session captured when the dialog's print button was pressed. A
                    // summary row is saved only when printSummaries returns true.
                    if(desiredReceiptCollectionObject.wantSummary == true) {
                        List<Transaction> listtoprint = new ArrayList<Transaction>();
                        listtoprint.add(desiredReceiptCollectionObject.desiredTransaction);
                        if (printer.printSummaries(desiredReceiptCollectionObject.currentShift, listtoprint))
                            mySaveSummaryInTransaction(desiredReceiptCollectionObject);
                    }
                }
                catch (Exception e) {
                    Log.e("onPrint", "Error in PrintSummaryJob section", e);
                }
            }
        }

        else if (workOrderController.getOpenTransactionGroup() != null) {
            // Group path: the dialog's three check boxes become the receipt, duplicate and summary
            // flags passed to printGroup.
            AlertDialog.Builder printTypeDialogBuilder = new AlertDialog.Builder(this);

            View content = LayoutInflater.from(this).inflate(R.layout.dialog_print_shift, null, false);
            printTypeDialogBuilder.setView(content);
            printTypeDialogBuilder.setTitle(R.string.print_shift_dialog_title);

            final AlertDialog printTypeDialog = printTypeDialogBuilder.create();

            final CheckBox receipt = (CheckBox) content.findViewById(R.id.print_shift_dialog_receipt);
            final CheckBox duplicate = (CheckBox) content.findViewById(R.id.print_shift_dialog_receipt_duplicate);
            final CheckBox summary = (CheckBox) content.findViewById(R.id.print_shift_dialog_summary);
            final Button printButton = (Button) content.findViewById(R.id.print_shift_dialog_print);
            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShiftNavigationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            printTypeDialog.dismiss();
                            // The transaction group is read from the controller again at click
                            // time. If it has become null by then, nothing prints.
                            ShiftSession session = WSDMClientActivity.getDatabase().getShiftSessionManager().get(workOrderController.getOpenTransactionGroup().getShiftSessionId());
                            TransactionGroup tg = workOrderController.getOpenTransactionGroup();

                            if (tg != null) {
                                List<Transaction> transactionsToPrint = WSDMClientActivity.getDatabase().getTransactionManager()
                                        .getTransactions(tg);

                                if (transactionsToPrint != null) {
                                    printGroup(transactionsToPrint, printer, receipt.isChecked(), duplicate.isChecked(), summary.isChecked());
                                }
                            }
                        }
                    });
                }
            });

            printTypeDialog.show();
        }
        else {
            super.onPrint(printer, whichItemToPrint, whatItemToPrint);
        }
    }

    /**
     * Stores the request in the needToPrint fields and starts the step queue.
     * PrintReceiptBackground and the summary print button both call handleNextPrintAction again to
     * move on to the next step.
     */
    private void printGroup(List<Transaction> groupTransactions, DatecsPrinter printer,
                            boolean wantToPrintReceipt, boolean wantToPrintDuplicate, boolean wantToPrintSummary) {
        needToPrintTransactions = groupTransactions;
        needToPrintPrinter = printer;
        needToPrintReceipt = wantToPrintReceipt;
        needToPrintDuplicate = wantToPrintDuplicate;
        needToPrintSummary = wantToPrintSummary;

        handleNextPrintAction();
    }

    /**
     * Steps run in this order: receipts, then the summary, then a return to the work-order list.
     * Example with receipt and summary both checked: the first call clears the receipt flags and
     * starts validation. When PrintReceiptBackground finishes it calls back here and the summary
     * step runs. Pressing the summary dialog's Print button makes a third call, which reaches the
     * list. If validation ends in an alert, no receipt task runs, so nothing calls back for the
     * summary step.
     */
    private void handleNextPrintAction() {
        if(needToPrintReceipt || needToPrintDuplicate) {
            validateReceiptRequirements(needToPrintPrinter, needToPrintTransactions, needToPrintDuplicate);
            // The flags are cleared right after the receipt step starts, because that step
            // finishes asynchronously and the next call must find the summary step.
            needToPrintReceipt = false;
            needToPrintDuplicate = false;
        }
        else if(needToPrintSummary) {
            needToPrintSummary = false;

            showPrintItemsDialog(needToPrintTransactions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // PrintGroupDialog runs the summary print, while the summary rows below are
                    // written at once, without waiting for its result.
                    new PrintGroupDialog(ShiftNavigationActivity.this, needToPrintTransactions, needToPrintPrinter).execute();
                    for (Transaction transaction : needToPrintTransactions) {
                        Transaction.Summary summary = new Transaction.Summary();
                        summary.setDate(new Date());
                        summary.setTransactionId(transaction.getId().intValue());
                        // The stored price starts as the override charge. A non-zero override on a
                        // transaction without the Prepaid flag is replaced by the regular charge.
                        // Example: override 500 and charge 700 without Prepaid gives 700; the same
                        // with Prepaid gives 500; override 0 gives 0 whatever the charge.
                        int price = transaction.getOverrideCharge();
                        if (price != 0 && !transaction.hasFlag(Transaction.Flag.Prepaid)) {
                            price = transaction.getCharge();
                        }
                        summary.setPrice(price);
                        WSDMClientActivity.getDatabase().getTransactionSummaryManager().save(summary);
                    }
                    // Moves on to the next queued step, which after the summary is the return to
                    // the list.
                    handleNextPrintAction();
                }
            });
        }
        else {
            // nothing left to print
            workOrderController.showTabs(false);
            workOrderController.showList();
        }
    }

    /**
     * Sorts the group into printable and unprintable items. With the AllowPartialTransactions flag
     * set, an item under 100 percent complete is marked partial. Items with no pricing model, with
     * payment type None, or with charge and override both 0 and not overridden are left out.
     * Example: of three items, two priced and one unpriced, two are kept, so the user is offered
     * printing only the two priced items.
     */
    private void validateReceiptRequirements(final DatecsPrinter printer, final List<Transaction> groupTransactions, final boolean isPrintingDuplicate) {
        boolean hasPartial = false;
        final List<Transaction> transactions = new ArrayList<>();
        final boolean isAllowingPartials = getDistributionCenter().hasFlag(DistributionCenter.Flag.AllowPartialTransactions);

        for (Transaction transaction : groupTransactions) {
            if(isAllowingPartials && (transaction.getNewPercentComplete() < 100)) {
                hasPartial = true;
            }
            else if((transaction.getPricingModel() == null) || (transaction.getPaymentType() == Service.PaymentType.None)
                    ||((transaction.getCharge() == 0) && (transaction.getOverrideCharge() == 0) && (transaction.isOverridden() == false))){
                //do nothing...transaction is not appropriate for printing
            }
            else {
                transactions.add(transaction);
            }
        }

        // A partial item is checked first and blocks the whole print, even when other items are
        // priced. An empty printable list shows the price alert. Equal list sizes mean nothing was
        // left out, so the whole group is previewed and printed.
        if(hasPartial) {
            Dialogs.showAlert(ShiftNavigationActivity.this, "Unprintable Work Items",
                    "Receipts cannot be printed for work items that are marked as partially complete.");
        }
        else if(transactions.size() == 0) {
            Dialogs.showAlert(ShiftNavigationActivity.this, "Price Not Set",
                    "Receipts cannot be printed for work items that have not been priced.");
        }
        else if(transactions.size() == groupTransactions.size()) {
            //No issues, show them what they are printing before making the call
            showPrintItemsDialog(groupTransactions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    printReceipt(printer, groupTransactions, isPrintingDuplicate);
                }
            });
        }
        else {
            //Some transactions are invalid
            Dialogs.showAlert(ShiftNavigationActivity.this, "Price Not Set",
                    "Receipts cannot be printed for work items that have not been priced. Press OK to print receipts for priced work items only.",
                    true, null, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showPrintItemsDialog(transactions, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    printReceipt(printer, transactions, isPrintingDuplicate);
                                }
                            });
                        }
                    }, null, null, null, null, null, null);
        }
    }

    /**
     * PrintItemsDialog builds the item labels in the background and calls printListener only when
     * the user presses Print.
     */
    private void showPrintItemsDialog(List<Transaction> transactions, DialogInterface.OnClickListener printListener) {
        new ShiftNavigationActivity.PrintItemsDialog(ShiftNavigationActivity.this, transactions, printListener).execute();

    }

    /**
     * Starts a group receipt run. It holds the printer, the list and the duplicate choice, and
     * resets only the customer signature state, so a supervisor signature from an earlier run is
     * reused. The first item is read with get(0), so the list must not be empty;
     * validateReceiptRequirements calls here only with a non-empty list.
     */
    private void printReceipt(DatecsPrinter printer, List<Transaction> xtransactions, boolean isWithDuplicate) {
        if (xtransactions != null) {
            printHoldPrinter = printer;
            printHoldIsWithDuplicate = isWithDuplicate;
            printHoldTransactions = xtransactions;
            printHoldCurrentTransaction = xtransactions.get(0);
            customerSignature = null;
            customerSignatureRefused = false;

            handleDoWeHaveSupervisorSignature();
        }
    }

    /**
     * Uses the held supervisor signature, or else one already recorded on the transactions' data
     * points. With neither, it opens a SignatureFragment with source 2 and returns.
     * signatureActionReceived then stores the signature and continues with the customer step.
     */
    private void handleDoWeHaveSupervisorSignature(){
        {
            if (supervisorSignature == null) {
                supervisorSignature = getSignature(printHoldTransactions, DataPoint.Code.SupervisorSignature);
                if (supervisorSignature == null) {
                    getLayoutInflater().inflate(R.layout.fragment_signature, null);
                    String titleText = "Print Receipt Supervisor Signature";
                    SignatureFragment signatureFragment =SignatureFragment.newInstance(
                        getShift().getSupervisor(),
                        getShift(),
                        titleText,
                        2);


                    signatureFragment.setShiftSession(getShift());

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.shift_navigation_content, signatureFragment)
                            .addToBackStack(getClass().getSimpleName())
                            .commit();
                    return;
                }
            }
            handleDoWeNeedAndHaveCustomerSignature();
        }

    }
    /**
     * A customer signature is required when any held transaction's service has the
     * SignatureRequired flag. If one is required and none is held or recorded, a SignatureFragment
     * with source 3 opens and this method returns; signatureActionReceived then calls
     * CreateReceiptRecordAndPrint directly. When no signature is required, the run goes straight
     * to printing.
     */
    private void handleDoWeNeedAndHaveCustomerSignature() {

        //DO WE NEED CUSTOMER SIGNATURE?
        customerSignatureRequired = false;
        for(Transaction transaction : printHoldTransactions) {
            Service s = transaction.getService();
            if (s != null) {
                Integer f = s.getFlags();
                if (f != null) {
                    if (s.hasFlag(Service.Flag.SignatureRequired)) {
                        customerSignatureRequired = true;
                        break;
                    }
                }
            }
        }
        if (customerSignatureRequired) {
            if (customerSignature == null) {
                customerSignature = getSignature(printHoldTransactions, DataPoint.Code.CustomerSignature);

                if (customerSignature == null) {
                    getLayoutInflater().inflate(R.layout.fragment_signature, null);
                    String titleText = "Print Receipt Customer Signature";
                    SignatureFragment signatureFragment = SignatureFragment.newInstance(
                            getShift().getSupervisor(),
                            getShift(),
                            titleText,
                            3);

                    signatureFragment.setShiftSession(getShift());

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.shift_navigation_content, signatureFragment)
                            .addToBackStack(getClass().getSimpleName())
                            .commit();
                    return;
                }
            }
        }

        //IF we get to here then we can go forward with printing
        CreateReceiptRecordAndPrint();
    }

    /**
     * Packs the collected signature state into a ReceiptInfo. The witness signature is attached
     * only when a customer signature is required and was not refused. Example: required true and
     * refused false attach customerSignature. Refused true leaves it unset, even though
     * signatureActionReceived has already saved that Signature row.
     */
    private void CreateReceiptRecordAndPrint() {

        currentReceiptInfo = new Transaction.ReceiptInfo();
        currentReceiptInfo.setDate(new Date());
        currentReceiptInfo.setSupervisorSignature(supervisorSignature);
        currentReceiptInfo.setRefused(customerSignatureRefused);
        currentReceiptInfo.setRequired(customerSignatureRequired);
        if ((customerSignatureRequired == true) && (customerSignatureRefused != true)) {
            currentReceiptInfo.setWitnessSignature(customerSignature);
        }
        PrintReceiptBackground prb = new PrintReceiptBackground(ShiftNavigationActivity.this, printHoldTransactions,
                printHoldPrinter, printHoldIsWithDuplicate, currentReceiptInfo);
        prb.execute();
    }

    /**
     * Finds the data point definition with the wanted code, then scans the transactions in order.
     * For each transaction it checks service data points first and job data points second, taking
     * the first entry with that data point id. A valid entry's value is parsed as a signature id
     * and loaded, and the first transaction that yields a signature wins. Returns null when the
     * code is undefined or no transaction holds a signature. Long.parseLong throws on a
     * non-numeric value.
     */
    private Signature getSignature(List<Transaction> transactions, DataPoint.Code signatureCode) {
        Signature result = null;
        DataPoint signatureDataPoint = null;
        for(DataPoint dataPoint : allDataPointsList) {
            if(dataPoint.getCode() == signatureCode){
                signatureDataPoint = dataPoint;
                break;
            }
        }

        if(signatureDataPoint != null){
            for(Transaction transaction : transactions) {
                List<Transaction.ServiceDataPoint> serviceDataPoints =
                        getDatabase().getTransactionServiceDataPointManager().getTransactionDataPoints(transaction);
                for(Transaction.ServiceDataPoint serviceDataPoint : serviceDataPoints){
                    if(serviceDataPoint.getDataPointId() == signatureDataPoint.getId().intValue()) {
                        if (serviceDataPoint.isValid(WSDMClientActivity.getDatabase().getDataPointManager())) {
                            result = getDatabase().getSignatureManager().get(Long.parseLong(serviceDataPoint.getValue()));
                        }
                        break;
                    }
                }

                if(result == null) {
                    List<Transaction.JobDataPoint> jobDataPoints =
                            getDatabase().getTransactionJobDataPointManager().getTransactionDataPoints(transaction);
                    for (Transaction.JobDataPoint jobDataPoint : jobDataPoints) {
                        if (jobDataPoint.getDataPointId() == signatureDataPoint.getId().intValue()) {
                            if (jobDataPoint.isValid(WSDMClientActivity.getDatabase().getDataPointManager())) {
                                result = getDatabase().getSignatureManager().get(Long.parseLong(jobDataPoint.getValue()));
                            }
                            break;
                        }
                    }
                }
                if(result != null) {
                    break;
                }

            }
        }

        return result;
    }

    /**
     * Writes the signature id into each transaction's in-memory service data point for the code.
     * An existing entry is updated; otherwise a new entry is added and saved. New entries are also
     * appended to the shared allTransactionServiceDataPoints list. Nothing happens when no data
     * point has this code, and job data points are not touched.
     */
    private void assignNewSignatureToDataPoint(List<Transaction> transactions, Signature signature, DataPoint.Code code) {
        Database db = getDatabase();
        DataPoint desiredDP = DataPoint.findInListByCode(allDataPointsList, code.getValue());
        int desiredDPid;
        if(desiredDP != null) {
            desiredDPid = desiredDP.getId().intValue();

            // Continuing the labelled loop moves on to the next item. An item with an existing
            // entry has it updated, and every other item gets a new entry.
            {
                transactionLoop:
                for (Transaction transaction : transactions) {
                    List<Transaction.ServiceDataPoint> serviceDataPoints = transaction.getCurrentServiceDataPoints();
                    for (Transaction.ServiceDataPoint tsdp : serviceDataPoints) {
                        if (tsdp.dataPointId == desiredDPid) {
                            tsdp.setValue(String.valueOf(signature.getId()));
                            db.getTransactionServiceDataPointManager().save(tsdp);
                            continue transactionLoop;
                        }
                    }
                    Transaction.ServiceDataPoint ntsdp = new Transaction.ServiceDataPoint();
                    ntsdp.dataPointId = desiredDPid;
                    ntsdp.transactionId = transaction.getId().intValue();
                    ntsdp.setValue(String.valueOf(signature.getId()));

                    db.getTransactionServiceDataPointManager().save(ntsdp);
                    serviceDataPoints.add(ntsdp);
                    allTransactionServiceDataPoints.add(ntsdp);
                }
            }
        }
    }


    /**
     * Requires both a default printer name and a default printer address in the cache; if either
     * is missing, it shows an alert and stops. Tapping a label toggles its check box. Cancel hides
     * the dialog. OK hides it and passes both check states to handlePrintSummaries.
     */
    public void handleSummaryPrintDialog() {
        defaultBluetoothPrinterName = getCache().getDefaultPrinterName();
        defaultBluetoothPrinterAddress = getCache().getDefaultPrinterAddress();
        if ((TextUtils.isEmpty(defaultBluetoothPrinterName)) || (TextUtils.isEmpty(defaultBluetoothPrinterAddress))) {
            Dialogs.showAlert(this, "No Printer Selected", "Select your default printer.");
        }
        else {
            TextView myPrintSummaryTitleView = new TextView(this);
            myPrintSummaryTitleView.setText(R.string.print_shift_dialog_title);
            myPrintSummaryTitleView.setPadding(10, 0, 0, 0);
            myPrintSummaryTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

            AlertDialog.Builder printSummaryDialogBuilder = new AlertDialog.Builder(this);
            View content = LayoutInflater.from(this).inflate(R.layout.dialog_print_summary, null, false);
            printSummaryDialogBuilder.setView(content);
            printSummaryDialogBuilder.setCustomTitle(myPrintSummaryTitleView);

            final AlertDialog printSummaryDialog = printSummaryDialogBuilder.create();

            final CheckBox shiftSummaryCheck = (CheckBox)content.findViewById(R.id.print_summary_dialog_shift);
            final CheckBox customerSummaryCheck = (CheckBox)content.findViewById(R.id.print_summary_dialog_customer);

            final TextView shiftSummaryCheckText = (TextView)content.findViewById(R.id.print_summary_dialog_shift_text);
            final TextView customerSummaryCheckText = (TextView)content.findViewById(R.id.print_summary_dialog_customer_text);

            final Button print_summary_dialog_cancel = (Button)content.findViewById(R.id.print_summary_dialog_cancel);
            final Button print_summary_dialog_ok = (Button)content.findViewById(R.id.print_summary_dialog_ok);

            shiftSummaryCheckText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shiftSummaryCheck.isChecked() == true) {
                        shiftSummaryCheck.setChecked(false);
                    } else {
                        shiftSummaryCheck.setChecked(true);
                    }
                }
            });
            customerSummaryCheckText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (customerSummaryCheck.isChecked() == true) {
                        customerSummaryCheck.setChecked(false);
                    } else {
                        customerSummaryCheck.setChecked(true);
                    }
                }
            });

            print_summary_dialog_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    printSummaryDialog.hide();
                }
            });
            print_summary_dialog_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    printSummaryDialog.hide();
                    boolean needToPrintShiftSummary = shiftSummaryCheck.isChecked();
                    boolean needToPrintCustomerSummary = customerSummaryCheck.isChecked();
                    handlePrintSummaries(needToPrintShiftSummary, needToPrintCustomerSummary);
                }
            });

            printSummaryDialog.show();
        }
    }

    /**
     * Each call creates a fresh static request, so flags from an earlier summary print do not
     * carry over. With both flags false, the background task still starts and connects to the
     * printer without building anything.
     */
    private void handlePrintSummaries(boolean needToPrintShiftSummary, boolean needToPrintCustomerSummary) {

        printSummaryObject = new ShiftSession.PrintSummaryObject();

        if(needToPrintShiftSummary == true) {
            printSummaryObject.needShiftInfo = true;
        }
        if(needToPrintCustomerSummary == true) {
            printSummaryObject.needCustomerSummary = true;
        }
        PrintShiftSummaryBackground pssb = new PrintShiftSummaryBackground(ShiftNavigationActivity.this,
                printSummaryObject);
        pssb.execute();
    }

    /**
     * Returns an empty customer-summary object; no fields are filled here.
     */
    private ShiftSession.PrintCustomerSummaryObject createPrintCustomerSummary() {
        return new ShiftSession.PrintCustomerSummaryObject();
    }

    /**
     * Builds the shift summary off the main thread; the shown caller is
     * PrintShiftSummaryBackground.doInBackground. It also sets printHoldTransactions to the
     * shift's active transactions, and its center-service section changes selectedService and
     * selectedJob. Header fields get empty strings when the supervisor, dock or shift is missing.
     */
    private ShiftSession.PrintShiftInfo createPrintShiftSummaryInfo() {
        List<Transaction> transactions = printHoldTransactions = Transaction.getAllActiveTransactionsInThisShift(getShift());
        ShiftSession.PrintShiftInfo printShiftInfo = new ShiftSession.PrintShiftInfo();
        if(printShiftInfo != null) {

            Database db = getDatabase();
            TransactionServiceDataPointPersister sdpp = db.getTransactionServiceDataPointManager();
            TransactionJobDataPointPersister jdpp = db.getTransactionJobDataPointManager();
            TransactionPaymentDataPointPersister pdpp = db.getTransactionPaymentDataPointManager();

            ShiftSession curShift = getCurrentShiftSession();

            printShiftInfo.center = getDistributionCenter().getName();
            {
                Employee supervisor = curShift.getSupervisor();
                if (supervisor != null) {
                    printShiftInfo.supervisor = supervisor.getDisplayName();
                }
                else {
                    printShiftInfo.supervisor = "";
                }
            }
            // The print time stamp uses the pattern MM/dd/yyyy hh:mma, a 12-hour clock with an
            // AM/PM marker.
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy hh:mma");
            String date_time = dateTimeFormat.format(new Date());
            printShiftInfo.date = date_time;
            {
                Dock dock = db.getDockManager().get(curShift.getDockId());
                if (dock != null) {
                    printShiftInfo.dock = dock.getName();
                }
                else {
                    printShiftInfo.dock = "";
                }
            }
            {
                com.tordavan.wsdm.client.model.Shift shift = db.getShiftManager().get(curShift.getShiftId());
                if (shift != null) {
                    printShiftInfo.shiftType = shift.getName();
                }
                else {
                    printShiftInfo.shiftType = "";
                }
            }

            // Loads the three data point lists for each transaction and caches them on it. An
            // exception while filling a line skips the rest of that line. If the exception comes
            // before grandTotal is updated, the transaction contributes neither a line nor its
            // charge.
            for (Transaction transaction : transactions) {
                Transaction.PrintTransactionSummary pts = new Transaction.PrintTransactionSummary();
                Job currentJob = transaction.getJob();
                Service.PaymentType currentPaymentType = transaction.getPaymentType();

                List<Transaction.ServiceDataPoint> serviceDataPoints = sdpp.getServiceDataPoints(transaction);
                transaction.currentServiceDataPoints = serviceDataPoints;
                List<Transaction.JobDataPoint> jobDataPoints = jdpp.getJobDataPoints(transaction, transaction.getJob());
                transaction.currentJobDataPoints = jobDataPoints;
                List<Transaction.PaymentDataPoint> paymentDataPoints = pdpp.getPaymentDataPoints(transaction);
                transaction.currentPaymentDataPoints = paymentDataPoints;

                try {
                    //first lets find carrier value(#19)
                    pts.carrier = FindValueFromServiceDataPoint(19, serviceDataPoints);

                    //then lets find the poNumber (#102)
                    pts.poNumber = FindValueFromServiceDataPoint(102, serviceDataPoints);

                    pts.doorNumber = FindValueFromServiceDataPoint(101, serviceDataPoints);
                    pts.service = transaction.getService().getName();
                    // Uses the regular charge, not the combined price that the receipts print.
                    // grandTotal sums the same getCharge values.
                    pts.price = Utils.formatPrice(transaction.getCharge(), true);
                    for (Transaction.Laborer laborer : db.getTransactionLaborerManager().getLaborers(transaction)) {
                        Employee employee = db.getEmployeeManager().get(laborer.getEmployeeId());
                        if (employee != null) {
                            // Each crew entry is the display name, a space, then the contribution
                            // followed by a percent sign, for example "Name 50%".
                            String tstr = employee.getDisplayName() + " " + laborer.getContribution()+"%";
                            pts.crew.add(tstr);
                        }
                    }
                    printShiftInfo.grandTotal += transaction.getCharge();
                    printShiftInfo.printTransactionSummaries.add(pts);
                }
                catch (Exception e) {
                    SNAnop = 1;
                }
            }
            // First, get all the center services for this shift
            List<DistributionCenter.Service> centerServices = db.getDistributionCenterServiceManager().getAllCenterServicesByShift(curShift.getId());
            if ((centerServices != null) && (centerServices.size() > 0)) {
                // Collects the distinct service ids in first-seen order, then sorts them ascending
                // so the summary lists services by id. Example: rows with service ids 7, 3, 7 give
                // [3, 7].
                List<Integer> distinctServicesList = new ArrayList<Integer>();
                for (DistributionCenter.Service dcs : centerServices) {
                    Integer serviceInt = dcs.getServiceId();
                    if (distinctServicesList.contains(serviceInt) == false) {
                        distinctServicesList.add(serviceInt);
                    }
                }

                Collections.sort(distinctServicesList);

                // Loads every service time period once and filters them by center-service id
                // below, rather than querying once per row.
                List<DistributionCenter.ServiceTimePeriod> dstpList = db.getDistributionCenterServiceTimePeriodManager().getAll();

                for (Integer it : distinctServicesList) {
                    int selectedServiceId = 0;
                    List<Employee> serviceTimeEmployees = null;
                    // The first row with this service id sets selectedService and selectedJob,
                    // which getEmployeesWithServiceCenterTime then uses. Laborer lines are built
                    // only for that service and job pair.
                    for (DistributionCenter.Service dcs : centerServices) {
                        if (dcs.getServiceId() == it) {
                            selectedServiceId = dcs.getServiceId();
                            selectedService = db.getServiceManager().get(selectedServiceId);
                            selectedJob = db.getJobManager().get(dcs.getJobId());
                            serviceTimeEmployees = getEmployeesWithServiceCenterTime();
                            break;
                        }
                    }

                    if (selectedServiceId > 0) {
                        ShiftSession.PrintCenterServiceSummaryInfo pcssi = new ShiftSession.PrintCenterServiceSummaryInfo();
                        if (selectedService != null) {
                            pcssi.service = selectedService.getName();
                        } else {
                            pcssi.service = "";
                        }
                        if (selectedJob != null) {
                            pcssi.jobTitle = selectedJob.getName();
                        } else {
                            pcssi.jobTitle = "";
                        }

                        if (serviceTimeEmployees != null) {
                            for (Employee employee : serviceTimeEmployees) {
                                for ( DistributionCenter.Service dcs : centerServices){
                                    // For each employee, the first row matching the service, the
                                    // employee and the job produces one laborer line, and then the
                                    // inner loop breaks.
                                    if(dcs.getServiceId() == selectedServiceId && dcs.getEmployeeId() == employee.getId() && dcs.getJobId() == selectedJob.getId()) {
                                        {
                                            int wage = dcs.getWage();
                                            String wagestr = "";
                                            // A wage of 0 prints the literal marker DEF.WAGE; any
                                            // other wage is formatted with Utils.formatPrice.
                                            if (wage == 0) {
                                                wagestr = "@"+"DEF.WAGE";
                                            }
                                            else {
                                                wagestr = "@" + Utils.formatPrice(wage, true);
                                            }
                                            long elapsedMillis = 0;
                                            // Sums the durations of all periods belonging to this
                                            // row in milliseconds, divides by
                                            // DateUtils.MILLIS_IN_ONE_HOUR and formats with two
                                            // decimals. For example, an hours value of 2.5 prints
                                            // as "2.50hrs".
                                            for (DistributionCenter.ServiceTimePeriod period : dstpList) {
                                                if (period.getDistributionCenterServiceId() == dcs.getId().longValue()) {
                                                    elapsedMillis += DateUtils.dateDiff(period.getTimeIn(), period.getTimeOut(), TimeUnit.MILLISECONDS);
                                                }
                                            }
                                            float hours = elapsedMillis / (float) DateUtils.MILLIS_IN_ONE_HOUR;

                                            DecimalFormat df = new DecimalFormat(("0.00"));
                                            String totalTime = df.format(hours);
                                            String empstr = employee.getDisplayName() + " " + wagestr + " " + totalTime+"hrs";

                                            pcssi.laborers.add(empstr);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // A service block is added only when at least one laborer line was built
                        // for it.
                        if (pcssi.laborers.size() > 0) {
                            printShiftInfo.printCenterServiceSummaries.add(pcssi);
                        }
                    }
                }
            }
            shiftActivityNop = 3;
        }
        return printShiftInfo;
    }

    /**
     * Returns the value of the last matching entry, or an empty string when nothing matches.
     * Example: entries with id 101 holding "A" and then "B" give "B".
     */
    private String FindValueFromServiceDataPoint(int value_table, List<Transaction.ServiceDataPoint> serviceDataPoints){
        String retval = "";
        for(Transaction.ServiceDataPoint sdp : serviceDataPoints){
            if(sdp.getDataPointId() == value_table){
                retval = sdp.getValue();
            }
        }
        return retval;
    }

    /**
     * Same last-match rule, applied to job data points.
     */
    private String FindValueFromJobDataPoint(int value_table, List<Transaction.JobDataPoint> jobDataPoints) {
        String retval = "";
        for(Transaction.JobDataPoint jdp : jobDataPoints){
            if(jdp.getDataPointId() == value_table){
                retval = jdp.getValue();
            }
        }
        return retval;
    }

    /**
     * Fills the receipt data for the single-transaction flow; the shown caller runs it on
     * PrintMyReceiptBackground's background thread. printReceiptObject is attached before any
     * field is filled, so an exception partway leaves a partly filled object that onPrint still
     * treats as present. Loading the data point lists also caches them on the transaction, and
     * mySaveReceiptInTransaction reads them from there later.
     */
    public void createPrintReceiptObject(Transaction.PrintReceiptCollectionObject desiredCollectionObject) {

        if((desiredCollectionObject != null) && (desiredCollectionObject.desiredTransaction != null)) {
            Transaction transaction = desiredCollectionObject.desiredTransaction;
            Transaction.PrintReceiptData printReceiptData = new Transaction.PrintReceiptData();
            desiredCollectionObject.printReceiptObject = printReceiptData;
            Service currentService = transaction.getService();
            Job currentJob = transaction.getJob();
            Service.PaymentType currentPaymentType = transaction.getPaymentType();

            TransactionServiceDataPointPersister sdpp = db.getTransactionServiceDataPointManager();
            TransactionJobDataPointPersister jdpp = db.getTransactionJobDataPointManager();
            TransactionPaymentDataPointPersister pdpp = db.getTransactionPaymentDataPointManager();

            List<Transaction.ServiceDataPoint> serviceDataPoints = sdpp.getServiceDataPoints(transaction);
            transaction.currentServiceDataPoints = serviceDataPoints;
            List<Transaction.JobDataPoint> jobDataPoints = jdpp.getJobDataPoints(transaction, transaction.getJob());
            transaction.currentJobDataPoints = jobDataPoints;
            List<Transaction.PaymentDataPoint> paymentDataPoints = pdpp.getPaymentDataPoints(transaction);
            transaction.currentPaymentDataPoints = paymentDataPoints;

            // An exception while filling is swallowed, and whatever fields were set before it stay
            // in the receipt data.
            try {
                //first lets find carrier value(#19)
                printReceiptData.carrier = FindValueFromServiceDataPoint(19, serviceDataPoints);
                //then lets find the poNumber (#102)
                printReceiptData.poNumber = FindValueFromServiceDataPoint(102, serviceDataPoints);

                printReceiptData.trailerNumber = FindValueFromServiceDataPoint(103, serviceDataPoints);

                printReceiptData.truckNumber = FindValueFromServiceDataPoint(104, serviceDataPoints);

                printReceiptData.numberOfCases = FindValueFromServiceDataPoint(105, serviceDataPoints);

                //next lets find number of items
                printReceiptData.numberOfItems = FindValueFromJobDataPoint(107, jobDataPoints);

                //next we must find the door number
                printReceiptData.doorNumber = FindValueFromServiceDataPoint(101, serviceDataPoints);

                printReceiptData.supervisorSignature = desiredCollectionObject.supervisorSignature;
                printReceiptData.customerSignature = desiredCollectionObject.customerSignature;
                printReceiptData.transactionId = transaction.getId().toString();

                printReceiptData.fedTaxId = getDistributionCenter().getCompanyTaxId();
                printReceiptData.service = transaction.getService().getName();
                printReceiptData.workCodes = transaction.getWorkCodesString();
                printReceiptData.paymentMethod = transaction.getPaymentType().name();

                // The receipt total uses the combined price.
                printReceiptData.total = Utils.formatPrice(transaction.getCombinedPrice(), true);
                printReceiptData.disclaimer = getDistributionCenter().getReceiptDisclaimer();
            }
            catch (Exception e) {
                SNAnop = 1;
            }
        }
    }


    /**
     * Works only on the controller's open transaction and does nothing when none is open. It
     * requires a default printer, then applies the printability rules of
     * validateReceiptRequirements to this one transaction, showing the partial alert ahead of the
     * price alert.
     */
    @Override
    public void handleReceiptPrintDialog() {
        final Transaction transaction = workOrderController.openTransaction;
        if (transaction != null) {
            defaultBluetoothPrinterName = getCache().getDefaultPrinterName();
            defaultBluetoothPrinterAddress = getCache().getDefaultPrinterAddress();

            if ((TextUtils.isEmpty(defaultBluetoothPrinterName)) || (TextUtils.isEmpty(defaultBluetoothPrinterAddress))) {
                Dialogs.showAlert(this, "No Printer Selected", "Select your default printer.");
            } else {

                boolean isAllowingPartials = getDistributionCenter().hasFlag(DistributionCenter.Flag.AllowPartialTransactions);
                if(((isAllowingPartials == true) && (transaction.getNewPercentComplete() < 100))
                    || (transaction.getPricingModel() == null)
                        || (transaction.getPaymentType() == Service.PaymentType.None)
                        ||((transaction.getCharge() == 0) && (transaction.getOverrideCharge() == 0) && (transaction.isOverridden() == false))){
                    if(((isAllowingPartials == true) && (transaction.getNewPercentComplete() < 100))){
                        Dialogs.showAlert(this, "Unprintable Work Items",
                                "Receipts cannot be printed for work items that are marked as partially complete.");
                    }

                    else {
                        Dialogs.showAlert(this, "Price Not Set",
                                "Receipts cannot be printed for work items that have not been priced.");
                    }
                }
                else {
                    TextView myPrintTitleView = new TextView(this);
                    myPrintTitleView.setText(R.string.print_shift_dialog_title);
                    myPrintTitleView.setPadding(10, 0, 0, 0);
                    myPrintTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

                    AlertDialog.Builder printTypeDialogBuilder = new AlertDialog.Builder(this);

                    View content = LayoutInflater.from(this).inflate(R.layout.dialog_print_shift, null, false);
                    printTypeDialogBuilder.setView(content);
                    printTypeDialogBuilder.setCustomTitle(myPrintTitleView);

                    final AlertDialog printTypeDialog = printTypeDialogBuilder.create();
                    final CheckBox receipt = (CheckBox) content.findViewById(R.id.print_shift_dialog_receipt);
                    final CheckBox duplicate = (CheckBox) content.findViewById(R.id.print_shift_dialog_receipt_duplicate);
                    final CheckBox summary = (CheckBox) content.findViewById(R.id.print_shift_dialog_summary);

                    final TextView receiptCheckText = (TextView) content.findViewById(R.id.print_shift_dialog_receipt_text);
                    final TextView duplicateCheckText = (TextView) content.findViewById(R.id.print_shift_dialog_receipt_duplicate_text);
                    final TextView summaryCheckText = (TextView) content.findViewById(R.id.print_shift_dialog_summary_text);

                    final Button printButton = (Button) content.findViewById(R.id.print_shift_dialog_print);

                    // Each label toggles its check box, so tapping the text works like tapping the
                    // box.
                    receiptCheckText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(receipt.isChecked() == true) {
                                receipt.setChecked(false);
                            }
                            else {
                                receipt.setChecked(true);
                            }
                        }
                    });
                    duplicateCheckText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(duplicate.isChecked() == true) {
                                duplicate.setChecked(false);
                            }
                            else {
                                duplicate.setChecked(true);
                            }
                        }
                    });
                    summaryCheckText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(summary.isChecked() == true) {
                                summary.setChecked(false);
                            }
                            else {
                                summary.setChecked(true);
                            }
                        }
                    });

                    printButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ShiftNavigationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    printTypeDialog.hide();
                                    // A new request object is created on every press, so
                                    // signatures from an earlier receipt are not reused.
                                    // supervisorSignatureNeeded is set to true here, but the
                                    // supervisor step itself runs only when a receipt is wanted.
                                    printReceiptCollectionObject = new Transaction.PrintReceiptCollectionObject();
                                    printReceiptCollectionObject.wantReceipt = receipt.isChecked();
                                    printReceiptCollectionObject.wantDuplicate = duplicate.isChecked();
                                    printReceiptCollectionObject.wantSummary = summary.isChecked();
                                    printReceiptCollectionObject.desiredTransaction = transaction;
                                    printReceiptCollectionObject.supervisorSignatureNeeded = true;
                                    printReceiptCollectionObject.currentShift = getShiftSession();
                                    myHandleDoWeHaveSupervisorSignature();
                                }
                            });
                        }
                    });
                    printTypeDialog.show();
                }
            }
        }
    }

    /**
     * With neither a receipt nor a summary wanted, it returns to the list. A summary alone prints
     * without any signatures. A receipt first needs a supervisor signature, taken from the
     * request, or else from the transaction's supervisor data point, or else from a
     * SignatureFragment opened with source 4, whose callback continues with the customer step.
     */
    private void myHandleDoWeHaveSupervisorSignature() {

        if(printReceiptCollectionObject != null) {
            Transaction transaction = printReceiptCollectionObject.desiredTransaction;
            if (transaction != null) {
                if((printReceiptCollectionObject.wantReceipt == false)
                    && (printReceiptCollectionObject.wantSummary == false)) {
                    workOrderController.showTabs(false);
                    workOrderController.showList();
                }
                else if (printReceiptCollectionObject.wantReceipt == false) {
                    myDoPrintMyReceiptBackground();
                } else {
                    if (printReceiptCollectionObject.supervisorSignature == null) {

                        DataPoint signatureDataPoint = null;
                        for (DataPoint dataPoint : allDataPointsList) {
                            if (dataPoint.getCode() == DataPoint.Code.SupervisorSignature) {
                                signatureDataPoint = dataPoint;
                                break;
                            }
                        }

                        if (signatureDataPoint != null) {
                            // Service data points are searched first, and job data points only
                            // when nothing valid turned up there. The first entry with the
                            // signature data point id ends each search.
                            List<Transaction.ServiceDataPoint> serviceDataPoints =
                                    getDatabase().getTransactionServiceDataPointManager().getTransactionDataPoints(transaction);
                            for (Transaction.ServiceDataPoint serviceDataPoint : serviceDataPoints) {
                                if (serviceDataPoint.getDataPointId() == signatureDataPoint.getId().intValue()) {
                                    if (serviceDataPoint.isValid(getDatabase().getDataPointManager())) {
                                        printReceiptCollectionObject.supervisorSignature = getDatabase().getSignatureManager().get(Long.parseLong(serviceDataPoint.getValue()));
                                    }
                                    break;
                                }
                            }

                            if (printReceiptCollectionObject.supervisorSignature == null) {
                                List<Transaction.JobDataPoint> jobDataPoints =
                                        getDatabase().getTransactionJobDataPointManager().getTransactionDataPoints(transaction);
                                for (Transaction.JobDataPoint jobDataPoint : jobDataPoints) {
                                    if (jobDataPoint.getDataPointId() == signatureDataPoint.getId().intValue()) {
                                        if (jobDataPoint.isValid(getDatabase().getDataPointManager())) {
                                            printReceiptCollectionObject.supervisorSignature = getDatabase().getSignatureManager().get(Long.parseLong(jobDataPoint.getValue()));
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }


                    // Still null after both lookups means no supervisor signature is recorded for
                    // this transaction.
                    if (printReceiptCollectionObject.supervisorSignature == null) {
                        getLayoutInflater().inflate(R.layout.fragment_signature, null);
                        String titleText = "Print Receipt Supervisor Signature";
                        SignatureFragment signatureFragment = SignatureFragment.newInstance(
                                getShift().getSupervisor(),
                                getShift(),
                                titleText,
                                4);

                        signatureFragment.setShiftSession(getShift());

                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.shift_navigation_content, signatureFragment)
                                .addToBackStack(getClass().getSimpleName())
                                .commit();
                    } else {
                        myHandleDoWeNeedAndHaveCustomerSignature();
                    }
                }
            }
        }
    }


    /**
     * Marks the customer signature as needed when the transaction's service has SignatureRequired.
     * If none is held, it looks in the service data points and then the job data points. Failing
     * that, it opens a SignatureFragment with source 5 and returns, and that callback goes
     * straight to printing. Services without the flag skip this step.
     */
    private void myHandleDoWeNeedAndHaveCustomerSignature() {
        if(printReceiptCollectionObject != null) {
            Transaction transaction = printReceiptCollectionObject.desiredTransaction;
            if (transaction != null) {
                Service s = transaction.getService();
                if (s != null) {
                    Integer f = s.getFlags();
                    if (f != null) {
                        if (s.hasFlag(Service.Flag.SignatureRequired)) {
                            printReceiptCollectionObject.customerSignatureNeeded = true;
                        }
                    }
                }

                if (printReceiptCollectionObject.customerSignatureNeeded == true) {
                    if (printReceiptCollectionObject.customerSignature == null) {

                        DataPoint signatureDataPoint = null;
                        for (DataPoint dataPoint : allDataPointsList) {
                            if (dataPoint.getCode() == DataPoint.Code.CustomerSignature) {
                                signatureDataPoint = dataPoint;
                                break;
                            }
                        }

                        if (signatureDataPoint != null) {
                            List<Transaction.ServiceDataPoint> serviceDataPoints =
                                    getDatabase().getTransactionServiceDataPointManager().getTransactionDataPoints(transaction);
                            for (Transaction.ServiceDataPoint serviceDataPoint : serviceDataPoints) {
                                if (serviceDataPoint.getDataPointId() == signatureDataPoint.getId().intValue()) {
                                    if (serviceDataPoint.isValid(getDatabase().getDataPointManager())) {
                                        printReceiptCollectionObject.customerSignature = getDatabase().getSignatureManager().get(Long.parseLong(serviceDataPoint.getValue()));
                                    }
                                    break;
                                }
                            }

                            if (printReceiptCollectionObject.customerSignature == null) {
                                List<Transaction.JobDataPoint> jobDataPoints =
                                        getDatabase().getTransactionJobDataPointManager().getTransactionDataPoints(transaction);
                                for (Transaction.JobDataPoint jobDataPoint : jobDataPoints) {
                                    if (jobDataPoint.getDataPointId() == signatureDataPoint.getId().intValue()) {
                                        if (jobDataPoint.isValid(getDatabase().getDataPointManager())) {
                                            printReceiptCollectionObject.customerSignature = getDatabase().getSignatureManager().get(Long.parseLong(jobDataPoint.getValue()));
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }


                    if (printReceiptCollectionObject.customerSignature == null) {
                        getLayoutInflater().inflate(R.layout.fragment_signature, null);
                        String titleText = "Print Receipt Customer Signature";
                        SignatureFragment signatureFragment = SignatureFragment.newInstance(
                                getShift().getSupervisor(),
                                getShift(),
                                titleText,
                                5);
                        signatureFragment.setShiftSession(getShift());
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.shift_navigation_content, signatureFragment)
                                .addToBackStack(getClass().getSimpleName())
                                .commit();
                        return;
                    }
                }
                //IF we get to here then we can go forward with printing
                myDoPrintMyReceiptBackground();
            }
        }
    }

    /**
     * Starts PrintMyReceiptBackground with the current static request.
     */
    private void myDoPrintMyReceiptBackground() {
            PrintMyReceiptBackground pmrb = new PrintMyReceiptBackground(ShiftNavigationActivity.this,
                    printReceiptCollectionObject);
            pmrb.execute();
    }

    /**
     * Records a summary row with the current date and the transaction's regular charge. The group
     * summary step may store the override charge instead; see handleNextPrintAction.
     */
    private void mySaveSummaryInTransaction(Transaction.PrintReceiptCollectionObject printReceiptCollectionObject) {
        Transaction transaction = printReceiptCollectionObject.desiredTransaction;

        Transaction.Summary summary = new Transaction.Summary();
        summary.setDate(new Date());
        summary.setTransactionId(transaction.getId().intValue());
        int price = transaction.getCharge();
        summary.setPrice(price);
        getDatabase().getTransactionSummaryManager().save(summary);
    }

    /**
     * Saves the receipt twice: first to obtain its id, then again with the receipt data point
     * list. When a customer signature was needed, a missing signature or one without encoded data
     * marks the receipt refused; otherwise that signature's id becomes the witness. It reads the
     * data point lists cached on the transaction by createPrintReceiptObject, so that method must
     * run first.
     */
    private void mySaveReceiptInTransaction(Transaction.PrintReceiptCollectionObject printReceiptCollectionObject) {
        Transaction transaction = printReceiptCollectionObject.desiredTransaction;
        Signature supervisorSignature = printReceiptCollectionObject.supervisorSignature;
        Signature customerSignature =  printReceiptCollectionObject.customerSignature;
        Transaction.Receipt receipt = new Transaction.Receipt();
        receipt.setDate(new Date());
        if (supervisorSignature != null) {
            receipt.setSupervisorSignatureId(supervisorSignature.getId().intValue());
        }
        if (printReceiptCollectionObject.customerSignatureNeeded == true) {
            if ((customerSignature == null) || (customerSignature.getEncodedSignature() == null)) {
                receipt.setRefused(true);
            }
            else {
                receipt.setWitnessSignatureId(customerSignature.getId().intValue());
            }
        }
        receipt.setPrice(transaction.getCombinedPrice());
        receipt.setPaymentType(transaction.getPaymentType());
        int transactionId = transaction.getId().intValue();
        receipt.setTransactionId(transactionId);

        receipt.setWorkCodes(transaction.getWorkCodesString());
        receipt.setDisclaimer(getDistributionCenter().getReceiptDisclaimer());

        db.getTransactionReceiptManager().save(receipt);

        List<Transaction.ReceiptDataPoint> rdpList = new ArrayList<>();
        int receiptId = receipt.getId().intValue();
        for (Transaction.ServiceDataPoint tsdp : transaction.currentServiceDataPoints) {
            // A service data point is copied when it carries an option id or a non-empty value.
            if ((tsdp.dataPointOptionId != 0) || ((tsdp.value != null) && (tsdp.value.length() > 0))) {
                Transaction.ReceiptDataPoint trdp = Transaction.ReceiptDataPoint.makeCopy(receiptId, tsdp);
                if (trdp != null) {
                    rdpList.add(trdp);
                }
            }
        }
        for (Transaction.JobDataPoint tjdp : transaction.currentJobDataPoints) {
            // Job data points with ids of 100000 or more are not copied, and neither are those
            // with no option and no value.
            if (tjdp.dataPointId >= 100000) {
                //do nothing
            }
            else if ((tjdp.dataPointOptionId == 0) && ((tjdp.value == null) || (tjdp.value.length() <= 0))) {
                //do nothing
            }
            else {
                Transaction.ReceiptDataPoint trdp = Transaction.ReceiptDataPoint.makeCopy(receiptId, tjdp);
                if (trdp != null) {
                    rdpList.add(trdp);
                }
            }
        }
        // Payment data points are copied only for check payments.
        if (transaction.getPaymentType() == Service.PaymentType.Check) {
            for (Transaction.PaymentDataPoint tpdp : transaction.currentPaymentDataPoints) {
                Transaction.ReceiptDataPoint trdp = Transaction.ReceiptDataPoint.makeCopy(receiptId, tpdp);
                if (trdp != null) {
                    rdpList.add(trdp);
                }
            }
        }
        receipt.setDataPoints(rdpList);
        db.getTransactionReceiptManager().save(receipt);

        for (Transaction.ReceiptDataPoint trdp : rdpList) {
            db.getTransactionReceiptDataPointManager().save(trdp);
        }

        // Appends the receipt to the transaction's receipt list, creating the list when it is
        // null, and saves the transaction.
        if (transaction.receipts == null) {
            transaction.receipts = new ArrayList<Transaction.Receipt>();
        }
        if (transaction.receipts != null) {
            transaction.receipts.add(receipt);
            db.getTransactionManager().save(transaction);
        }
    }

    /**
     * Inflates the menu row layout itself, which is why the resource id passed to ArrayAdapter is
     * 0. A recycled row reuses convertView and only gets new text and a new text size.
     */
    private class SideMenuItemAdapter extends ArrayAdapter<String> {
        public SideMenuItemAdapter(Context context, String[] objects) {
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_shift_navigation_menu, parent, false);
            }
            TextView label = ((TextView) convertView.findViewById(R.id.shift_navigation_item_label));

            label.setText(item);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

            return convertView;
        }
    }

    /**
     * The field initializers look up the shift and its employee list through the enclosing
     * activity's database when an instance is created. The constructor adds nothing.
     */
    private class ShiftData {
        private List<Timecard> timecardList;
        private Shift shiftId = getDatabase().getShiftManager().get(getShift().getShiftId());
        private List<Employee> employeeList = getDatabase().getEmployeeManager().getEmployeeList(shiftId);


        public ShiftData () {

        }
    }

    /**
     * A static class holding a WeakReference, so the task keeps no strong reference to the
     * activity. doInBackground builds the summary data, then passes the request to
     * getPrinterConnection with item code 3, which onPrint handles as a shift summary. The
     * constructor assigns a new shared backgroundErrorMessageObject, and onPostExecute checks it
     * to decide whether to show the Bluetooth error alert.
     */
    public static class PrintShiftSummaryBackground extends AsyncTask<Void, Void, Void> {
        private WeakReference<ShiftNavigationActivity> activityReference;
        private String progressMessage;
        private ShiftSession.PrintSummaryObject printSummaryObject;

        public PrintShiftSummaryBackground(ShiftNavigationActivity activity,
                                           ShiftSession.PrintSummaryObject printSummaryObject) {
            this.activityReference = new WeakReference<>(activity);
            this.printSummaryObject = printSummaryObject;
            progressMessage = "Print Shift Summary";
            backgroundErrorMessageObject = new Utils.BackgroundErrorMessage();
        }

        @Override
        protected Void doInBackground(Void... voids) {
                if(printSummaryObject.needShiftInfo == true) {
                    printSummaryObject.printShiftInfo = activityReference.get().createPrintShiftSummaryInfo();
                }
                if(printSummaryObject.needCustomerSummary == true) {
                    printSummaryObject.printCustomerSummary = activityReference.get().createPrintCustomerSummary();
                }
            activityReference.get().getPrinterConnection(3, printSummaryObject);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dialogs.showProgress(activityReference.get(), progressMessage);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Dialogs.hideProgress(activityReference.get());
            if((backgroundErrorMessageObject != null) && (backgroundErrorMessageObject.active)) {
                Dialogs.showAlert(activityReference.get(), "Bluetooth Error",
                        "Make sure the printer is on and within range.");
            }
        }
    }

    /**
     * Builds the receipt data only when a receipt is wanted, then passes the request to
     * getPrinterConnection with item code 1. Any exception is logged and flags the shared error
     * object. onPostExecute then shows the Bluetooth alert, or otherwise returns to the work-order
     * list.
     */
    public static class PrintMyReceiptBackground extends AsyncTask<Void, Void, Void> {
        private WeakReference<ShiftNavigationActivity> activityReference;
        private String progressMessage;
        private Transaction.PrintReceiptCollectionObject printReceiptCollectionObject;

        public PrintMyReceiptBackground(ShiftNavigationActivity activity,
                                        Transaction.PrintReceiptCollectionObject printReceiptCollectionObject) {
            this.activityReference = new WeakReference<>(activity);
            this.printReceiptCollectionObject = printReceiptCollectionObject;
            progressMessage = "Print Receipt";
            backgroundErrorMessageObject = new Utils.BackgroundErrorMessage();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if(printReceiptCollectionObject.wantReceipt == true){
                    activityReference.get().createPrintReceiptObject(printReceiptCollectionObject);
                }

                activityReference.get().getPrinterConnection(1, printReceiptCollectionObject);

            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Failed to print.", e);
                backgroundErrorMessageObject.active = true;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if((backgroundErrorMessageObject != null) && (backgroundErrorMessageObject.active)) {
                Dialogs.showAlert(activityReference.get(), "Bluetooth Error",
                        "Make sure the printer is on and within range.");
            }
            else {
                activityReference.get().workOrderController.showTabs(false);
                activityReference.get().workOrderController.showList();
            }
        }
    }

    /**
     * doInBackground returns at once; all printing and saving happen in onPostExecute, which runs
     * on the main thread. For each transaction, onPostExecute builds receipt data, prints one copy
     * and an optional duplicate, and saves a receipt record. After the loop, the signatures are
     * written to the transactions' data points and the group queue resumes through
     * handleNextPrintAction.
     */
    public static class PrintReceiptBackground extends AsyncTask<Void, Void, Void> {

        private WeakReference<ShiftNavigationActivity> activityReference;
        List<Transaction> transactions;
        DatecsPrinter printer;
        boolean isWithDuplicate;
        private String progressMessage;
        private Signature supervisorSignature;
        private Signature customerSignature;
        private Transaction.ReceiptInfo receiptInfo;
        private Transaction.PrintReceiptData printReceiptInfo;

        public PrintReceiptBackground(ShiftNavigationActivity activity, List<Transaction> transactions, DatecsPrinter printer, boolean isWithDuplicate,
                                      Transaction.ReceiptInfo _receiptInfo) {
            // The progress text counts the transactions; a list of 3 gives "Printing 3
            // transactions".
            this(activity, transactions, printer, isWithDuplicate,
                    String.format("Printing %d transactions", transactions.size()), _receiptInfo);
        }
        public PrintReceiptBackground(ShiftNavigationActivity activity, List<Transaction> transactions, DatecsPrinter printer, boolean isWithDuplicate, String progressMessage,
                                      Transaction.ReceiptInfo _receiptInfo) {
            this.activityReference = new WeakReference<>(activity);
            this.transactions = transactions;
            this.printer = printer;
            this.isWithDuplicate = isWithDuplicate;
            receiptInfo = _receiptInfo;
            supervisorSignature = _receiptInfo.getSupervisorSignature();
            customerSignature = _receiptInfo.getWitnessSignature();
            // An empty or null message falls back to the progress_working string resource.
            this.progressMessage = TextUtils.isEmpty(progressMessage) ? activityReference.get().getString(R.string.progress_working) : progressMessage;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dialogs.showProgress(activityReference.get(), progressMessage);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Database db = WSDMClientActivity.getDatabase();
            TransactionServiceDataPointPersister sdpp = db.getTransactionServiceDataPointManager();
            TransactionJobDataPointPersister jdpp = db.getTransactionJobDataPointManager();
            TransactionPaymentDataPointPersister pdpp = db.getTransactionPaymentDataPointManager();

            boolean canDeleteSupervisorSignature = false;
            boolean canDeleteCustomerSignature = false;
            boolean customerSignatureRefused = receiptInfo.getRefused();
            boolean customerSignatureRequired = receiptInfo.getRequired();

            try {
                // At most one delete flag is set: the supervisor flag when there is no supervisor
                // signature, otherwise the customer flag when there is no customer signature. A
                // set flag makes a failed copy remove that signature row.
                if(supervisorSignature == null) {
                    canDeleteSupervisorSignature = true;
                }
                else if(customerSignature == null) {
                    canDeleteCustomerSignature = true;
                }
                for(Transaction transaction : transactions) {
                    printReceiptInfo = new Transaction.PrintReceiptData();

                    Service currentService = transaction.getService();
                    Job currentJob = transaction.getJob();
                    Service.PaymentType currentPaymentType = transaction.getPaymentType();

                    List<Transaction.ServiceDataPoint> serviceDataPoints = sdpp.getServiceDataPoints(transaction);
                    transaction.currentServiceDataPoints = serviceDataPoints;
                    List<Transaction.JobDataPoint> jobDataPoints = jdpp.getJobDataPoints(transaction, transaction.getJob());
                    transaction.currentJobDataPoints = jobDataPoints;
                    List<Transaction.PaymentDataPoint> paymentDataPoints = pdpp.getPaymentDataPoints(transaction);
                    transaction.currentPaymentDataPoints = paymentDataPoints;

                    // An exception while filling the receipt data is swallowed, and printing goes
                    // ahead with the fields filled so far.
                    try {
                        //first lets find carrier value(#19)
                        printReceiptInfo.carrier = FindValueFromServiceDataPoint(19, serviceDataPoints);
                        //then lets find the poNumber (#102)
                        printReceiptInfo.poNumber = FindValueFromServiceDataPoint(102, serviceDataPoints);

                        printReceiptInfo.trailerNumber = FindValueFromServiceDataPoint(103, serviceDataPoints);

                        printReceiptInfo.truckNumber = FindValueFromServiceDataPoint(104, serviceDataPoints);

                        printReceiptInfo.numberOfCases = FindValueFromServiceDataPoint(105, serviceDataPoints);

                        //next lets find number of items
                        printReceiptInfo.numberOfItems = FindValueFromJobDataPoint(107, jobDataPoints);

                        //next we must find the door number
                        printReceiptInfo.doorNumber = FindValueFromServiceDataPoint(101, serviceDataPoints);

                        // Every transaction in the run gets the same supervisor and customer
                        // signatures, taken from the ReceiptInfo.
                        printReceiptInfo.supervisorSignature = supervisorSignature;
                        printReceiptInfo.customerSignature = customerSignature;
                        printReceiptInfo.transactionId = transaction.getId().toString();

                        printReceiptInfo.fedTaxId = ShiftActivity.getDistributionCenter().getCompanyTaxId();

                        printReceiptInfo.service = transaction.getService().getName();
                        printReceiptInfo.workCodes = transaction.getWorkCodesString();
                        printReceiptInfo.paymentMethod = transaction.getPaymentType().name();

                        printReceiptInfo.total = Utils.formatPrice(transaction.getCombinedPrice(), true);
                        printReceiptInfo.disclaimer = ShiftActivity.getDistributionCenter().getReceiptDisclaimer();

                    }
                    catch (Exception e) {
                        SNAnop = 1;
                    }
                    // The receipt record below is written only when the first copy printed. A failed
                    // duplicate copy does not stop the record.
                    boolean firstCopyFailed = false;
                    // This path passes the database and the transaction to printReceipt; the
                    // single-transaction path in onPrint passes null for both.
                    if(printer.printReceipt(WSDMClientActivity.getDatabase(), ShiftActivity.getDistributionCenter(), transaction, printReceiptInfo) == false) {
                        firstCopyFailed = true;
                        if(canDeleteSupervisorSignature)
                        {
                            WSDMClientActivity.getDatabase().getSignatureManager().remove(supervisorSignature);
                        }
                        if(canDeleteCustomerSignature) {
                            WSDMClientActivity.getDatabase().getSignatureManager().remove(customerSignature);
                        }
                    }
                    if((firstCopyFailed == false) && (isWithDuplicate == true)){
                        if(printer.printReceipt(WSDMClientActivity.getDatabase(), ShiftActivity.getDistributionCenter(), transaction, printReceiptInfo)== false) {
                            if(canDeleteSupervisorSignature)
                            {
                                WSDMClientActivity.getDatabase().getSignatureManager().remove(supervisorSignature);
                            }
                            if(canDeleteCustomerSignature)
                            {
                                WSDMClientActivity.getDatabase().getSignatureManager().remove(customerSignature);
                            }
                        }
                    }

                    // Follows the same save-twice pattern as mySaveReceiptInTransaction, except
                    // that the refused flag comes from the ReceiptInfo. A witness id is set only
                    // when a signature was required, is present and was not refused.
                    if(firstCopyFailed == false) {
                        Transaction.Receipt receipt = new Transaction.Receipt();
                        receipt.setRefused(customerSignatureRefused);
                        receipt.setDate(new Date());
                        if (supervisorSignature != null) {
                            receipt.setSupervisorSignatureId(supervisorSignature.getId().intValue());
                        }
                        if (customerSignatureRequired == true) {
                            if ((customerSignature != null) && (customerSignatureRefused != true)) {
                                receipt.setWitnessSignatureId(customerSignature.getId().intValue());
                            }
                        }
                        receipt.setPrice(transaction.getCombinedPrice());
                        receipt.setPaymentType(transaction.getPaymentType());
                        int transactionId = transaction.getId().intValue();
                        receipt.setTransactionId(transactionId);

                        receipt.setWorkCodes(transaction.getWorkCodesString());
                        receipt.setDisclaimer(ShiftActivity.getDistributionCenter().getReceiptDisclaimer());

                        db.getTransactionReceiptManager().save(receipt);

                        // The receipt data point list is built from the service, job and payment
                        // lists just loaded for this transaction.
                        List<Transaction.ReceiptDataPoint> rdpList = new ArrayList<>();
                        int receiptId = receipt.getId().intValue();
                        for (Transaction.ServiceDataPoint tsdp : serviceDataPoints) {
                            if ((tsdp.dataPointOptionId != 0) || ((tsdp.value != null) && (tsdp.value.length() > 0))) {
                                Transaction.ReceiptDataPoint trdp = Transaction.ReceiptDataPoint.makeCopy(receiptId, tsdp);
                                if (trdp != null) {
                                    rdpList.add(trdp);
                                }
                            }
                        }
                        for (Transaction.JobDataPoint tjdp : jobDataPoints) {
                            if (tjdp.dataPointId >= 100000) {
                                //do nothing
                            }
                            else if ((tjdp.dataPointOptionId == 0) && ((tjdp.value == null) || (tjdp.value.length() <= 0))) {
                                //do nothing
                            }
                            else {
                                Transaction.ReceiptDataPoint trdp = Transaction.ReceiptDataPoint.makeCopy(receiptId, tjdp);
                                if (trdp != null) {
                                    rdpList.add(trdp);
                                }
                            }
                        }
                        if (transaction.getPaymentType() == Service.PaymentType.Check) {
                            for (Transaction.PaymentDataPoint tpdp : paymentDataPoints) {
                                Transaction.ReceiptDataPoint trdp = Transaction.ReceiptDataPoint.makeCopy(receiptId, tpdp);
                                if (trdp != null) {
                                    rdpList.add(trdp);
                                }
                            }
                        }
                        receipt.setDataPoints(rdpList);
                        db.getTransactionReceiptManager().save(receipt);

                        for (Transaction.ReceiptDataPoint trdp : rdpList) {
                            db.getTransactionReceiptDataPointManager().save(trdp);
                        }

                        if (transaction.receipts == null) {
                            transaction.receipts = new ArrayList<Transaction.Receipt>();
                        }
                        if (transaction.receipts != null) {
                            transaction.receipts.add(receipt);
                            db.getTransactionManager().save(transaction);
                        }
                    }
                }
            }catch (IOException e) {
                // An IOException ends the loop, so later transactions are neither printed nor
                // recorded. Signature assignment and the queue below still run.
                Log.e(getClass().getSimpleName(), "Failed to print.", e);
            }
            // Writes the supervisor signature into every transaction's data points, and the
            // customer signature only when one was collected.
            activityReference.get().assignNewSignatureToDataPoint(transactions, supervisorSignature, DataPoint.Code.SupervisorSignature);
            if(customerSignature != null) {
                activityReference.get().assignNewSignatureToDataPoint(transactions, customerSignature, DataPoint.Code.CustomerSignature);
            }

            Dialogs.hideProgress(activityReference.get());
            // Hides the progress dialog, then hands control back to the group queue for its next
            // step.
            activityReference.get().handleNextPrintAction();
        }

        /**
         * The same last-match lookup as the outer activity's helper, copied into this static
         * class.
         */
        private String FindValueFromServiceDataPoint(int value_table, List<Transaction.ServiceDataPoint> serviceDataPoints){
            String retval = "";
            for(Transaction.ServiceDataPoint sdp : serviceDataPoints){
                if(sdp.getDataPointId() == value_table){
                    retval = sdp.getValue();
                }
            }
            return retval;
        }

        private String FindValueFromJobDataPoint(int value_table, List<Transaction.JobDataPoint> jobDataPoints) {
            String retval = "";
            for(Transaction.JobDataPoint jdp : jobDataPoints){
                if(jdp.getDataPointId() == value_table){
                    retval = jdp.getValue();
                }
            }
            return retval;
        }
    }
    /**
     * Goes through the transactions, skipping any whose getAddedToTransactionId is 1 or more, and
     * looks up each one's last receipt. The first receipt found is reprinted as a duplicate, and
     * that print result is returned. Returns null when no transaction has a receipt.
     */
    public static class PrintGroupBackgroundTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<ShiftNavigationActivity> activityReference;
        List<Transaction> transactions;
        DatecsPrinter printer;
        private String progressMessage;

        public PrintGroupBackgroundTask(ShiftNavigationActivity activity, List<Transaction> transactions, DatecsPrinter printer) {
            this(activity, transactions, printer,
                    String.format("Printing %d transactions", transactions.size()));
        }
        public PrintGroupBackgroundTask(ShiftNavigationActivity activity, List<Transaction> transactions, DatecsPrinter printer, String progressMessage) {
            this.activityReference = new WeakReference<>(activity);
            this.transactions = transactions;
            this.printer = printer;
            this.progressMessage = TextUtils.isEmpty(progressMessage) ? activityReference.get().getString(R.string.progress_working) : progressMessage;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            for (Transaction transaction : transactions) {
                if(transaction.getAddedToTransactionId() >= 1) {
                    continue;
                }
                // The last-receipt lookup receives every data point definition from the data point
                // manager.
                Transaction.Receipt lastReceipt = WSDMClientActivity.getDatabase().getTransactionReceiptManager().getLastReceipt(transaction, WSDMClientActivity.getDatabase().getDataPointManager().getAll());
                if (lastReceipt != null) {
                    return printer.printDuplicateReceipt(activityReference.get().getShift(), lastReceipt, transaction);
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dialogs.showProgress(activityReference.get(), progressMessage);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Dialogs.hideProgress(activityReference.get());
        }
    }

    /**
     * Prints the summaries of the given transactions under the current shift in the background.
     * onPostExecute only hides the progress dialog and ignores the result.
     */
    public static class PrintGroupDialog extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<ShiftNavigationActivity> activityReference;
        List<Transaction> transactions;
        DatecsPrinter printer;
        private String progressMessage;

        public PrintGroupDialog(ShiftNavigationActivity activity, List<Transaction> transactions, DatecsPrinter printer) {
            this(activity, transactions, printer, null);
        }
        public PrintGroupDialog(ShiftNavigationActivity activity, List<Transaction> transactions, DatecsPrinter printer, String progressMessage) {
            this.activityReference = new WeakReference<>(activity);
            this.transactions = transactions;
            this.printer = printer;
            this.progressMessage = TextUtils.isEmpty(progressMessage) ? activityReference.get().getString(R.string.progress_working) : progressMessage;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return printer.printSummaries(activityReference.get().getShift(), transactions);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dialogs.showProgress(activityReference.get(), progressMessage);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Dialogs.hideProgress(activityReference.get());
        }
    }


    /**
     * Builds one display label for each transaction that has both a service and a job, using fresh
     * data point lists. It then shows the labels in an "Items to Print" dialog whose Print button
     * calls printListener.
     */
    public static class PrintItemsDialog extends AsyncTask<Void, Void, CharSequence[]> {

        private WeakReference<ShiftNavigationActivity> activityReference;
        List<Transaction> transactions;
        DialogInterface.OnClickListener printListener;
        private String progressMessage;

        public PrintItemsDialog(ShiftNavigationActivity activity, List<Transaction> transactions, DialogInterface.OnClickListener printListener) {
            this(activity, transactions, printListener, null);
        }
        public PrintItemsDialog(ShiftNavigationActivity activity, List<Transaction> transactions, DialogInterface.OnClickListener printListener, String progressMessage) {
            this.activityReference = new WeakReference<>(activity);
            this.transactions = transactions;
            this.printListener = printListener;
            this.progressMessage = TextUtils.isEmpty(progressMessage) ? activityReference.get().getString(R.string.progress_working) : progressMessage;
        }

        @Override
        protected CharSequence[] doInBackground(Void... voids) {
            CharSequence[] printItems = new CharSequence[transactions.size()];
            List<DataPoint> tdataPoints;
            List<Transaction.ServiceDataPoint> tserviceDataPoints;
            List<Transaction.JobDataPoint> tjobDataPoints;

            int i = 0;
            for (Transaction transaction : transactions)
            {
                // A transaction that lacks a service or a job gets no label.
                if ((transaction.getService() != null) && (transaction.getJob() != null))
                {
                    tdataPoints = ShiftActivity.allDataPointsList;
                    tserviceDataPoints = transaction.getFreshCurrentServiceDataPoints();
                    tjobDataPoints = transaction.getFreshCurrentJobDataPoints();
                    printItems[i] = Transaction.getServiceDisplay(transaction, tdataPoints, tserviceDataPoints, tjobDataPoints);
                    ++i;
                }
            }

            return printItems;
        }

        @Override
        protected void onPostExecute(final CharSequence[] printItems) {
            Dialogs.hideProgress(activityReference.get());
            super.onPostExecute(printItems);

            // The array length equals the number of transactions, so an empty list shows the
            // "Nothing to print." alert and printListener is never called.
            if (printItems.length > 0) {
                AlertDialog.Builder printListDialogBuilder = new AlertDialog.Builder(activityReference.get());
                printListDialogBuilder.setTitle("Items to Print");
                printListDialogBuilder.setItems(printItems, null);

                final AlertDialog printListDialog = printListDialogBuilder.create();
                // Print dismisses both dialog references, then forwards the click to printListener
                // with the same arguments.
                printListDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Print", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        activityReference.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                printListDialog.dismiss();
                                dialogInterface.dismiss();
                                printListener.onClick(dialogInterface, i);
                            }
                        });
                    }
                });

                printListDialog.show();
            }
            else {
                Dialogs.showAlert(activityReference.get(), "Error", "Nothing to print.");
            }
        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dialogs.showProgress(activityReference.get(), progressMessage);
        }
    }
}
