/*
 * Tests the shift screen's timesheet, reached at side menu position 2, and its per-unit service
 * time, reached at position 1. Each test starts logged in with a shift loaded through
 * LoadingActivity. Many tests store time periods directly through the database managers, with
 * times counted back from now, and then drive the screens by tapping views and answering dialogs.
 * Every UI action is followed by idling the main looper so posted work has run before the next
 * lookup. Results are checked both on the screen's text and in the stored timecards, service
 * periods and shift session.
 */
package com.tordavan.wsdm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.model.Signature;
import com.tordavan.wsdm.client.model.Timecard;
import com.tordavan.wsdm.client.persist.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

/** Timecards and per-unit service time, reached through the shift screen's side menu. */
@RunWith(RobolectricTestRunner.class)
public class TimecardTest extends TestSupport.WithServer
{
	/**
	 * The prompt that completing the timesheet shows while a period is still running; OK stops the
	 * running periods and Cancel leaves the timesheet incomplete.
	 */
	private static final String RUNNING = "One or more employees have running time entries. Tap OK to stop them now and proceed.";

	/** Five 10-minute periods and a last one of an hour: more rows than the edit screens show at once. */
	private static final int[][] PERIODS = { { 600, 590 }, { 580, 570 }, { 560, 550 }, { 540, 530 }, { 520, 510 }, { 60, 0 } };

	/**
	 * Reassigned when a test recreates the activity, so the helpers always look up views in the
	 * current instance.
	 */
	private ShiftNavigationActivity activity;
	private Database db;

	/** Logs in against the stand-in server, starts a shift on the first dock and shift, and loads it as the app does. */
	@Before
	public void setUp() throws Exception
	{
		TestSupport.logIn();
		activity = ShiftTestSupport.openShift();
		// Taken after the shift is open, which is when the tests read and write through it.
		db = WSDMClientActivity.getDatabase();
	}

	/**
	 * Position 1 opens per-unit service time and position 2 the timesheet, as the tests use them.
	 */
	private void menu(int position)
	{
		shadowOf((ListView)activity.findViewById(R.id.left_drawer)).performItemClick(position);
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row of the shown list whose employee_name reads name. */
	private View row(int listId, String name)
	{
		ListView list = (ListView)activity.findViewById(listId);
		// Only children currently laid out are scanned, so a row scrolled out of view is reported
		// as missing.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			if (name.equals(((TextView)row.findViewById(R.id.employee_name)).getText().toString()))
			{
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private Employee employee(int id)
	{
		return db.getEmployeeManager().getEmployeeFromId(id);
	}

	private TextView clock(String name)
	{
		// The TextView reads Start or Stop, depending on whether the employee has an open period.
		return (TextView)row(R.id.timesheet_list, name).findViewById(R.id.timeclock_state);
	}

	/** Taps the employee's clock state and answers the signature screen with Save or Refuse. */
	private void tapClock(String name, int signatureButton)
	{
		// The tap opens the signature screen, whose buttons are views of the same activity, so
		// they can be clicked after idling.
		clock(name).performClick();
		idle();
		click(signatureButton);
	}

	/** Moves the employee's open period's time in back, as if clocked in that long ago. */
	private void clockedInMinutesAgo(Employee employee, int minutes)
	{
		// Moving the open period's start back makes a later clock-out see that much elapsed time;
		// an immediate clock-out drops the period instead.
		Timecard.TimePeriod period = activity.getTimecardForEmployee(employee).getOpenTimePeriod();
		period.setTimeIn(ago(minutes));
		db.getTimecardTimePeriodManager().save(period);
	}

	private ShiftSession session()
	{
		return db.getShiftSessionManager().get(activity.getShift().getId());
	}

	private static Date ago(int minutes)
	{
		// The long cast makes the product long-valued; for example, 90 minutes gives 90 × 60,000 =
		// 5,400,000 ms before now.
		return new Date(System.currentTimeMillis() - minutes * (long)DateUtils.MILLIS_IN_ONE_MINUTE);
	}

	/** Stores a period for the employee through the app's persister; minutesAgoOut null keeps it running. */
	private void period(Employee employee, int minutesAgoIn, Integer minutesAgoOut)
	{
		Timecard.TimePeriod period = new Timecard.TimePeriod();
		// getTimecardForEmployee supplies the timecard the period is attached to.
		period.setTimecardId(activity.getTimecardForEmployee(employee).getId().intValue());
		period.setTimeIn(ago(minutesAgoIn));
		period.setTimeOut(minutesAgoOut == null ? null : ago(minutesAgoOut));
		db.getTimecardTimePeriodManager().save(period);
	}

	/** Scrolls the interval list to its end (the screen shows only some rows), ticks the last row, scrolls back to the top and removes it. */
	private void removeLastInterval(int listId, int removeId)
	{
		ListView list = (ListView)activity.findViewById(listId);
		// Scrolls so the last row is laid out; the tick below picks the last visible child, which
		// is then the list's last row.
		list.setSelection(list.getCount() - 1);
		idle();
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.time_interval_selected).performClick();
		// The remove button is expected to show as soon as a row is ticked.
		assertEquals(View.VISIBLE, activity.findViewById(removeId).getVisibility());
		// Scrolling back to the top before removing checks that the ticked row is removed even
		// while it is off screen.
		list.setSelection(0);
		idle();
		click(removeId);
	}

	/** Opens the context menu the button opens on a tap and picks the item with that title. */
	private void contextMenu(int buttonId, String title)
	{
		activity.findViewById(buttonId).performClick();
		idle();
		// The tap opens the menu as a framework AlertDialog whose list items are MenuItems, found
		// by title.
		ListView items = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
		{
			if (title.equals(((MenuItem)items.getItemAtPosition(i)).getTitle().toString()))
			{
				shadowOf(items).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Checks the shown dialog's message and presses one of its buttons. */
	private static void verify(String message, int button)
	{
		// Dialogs raised by the screens themselves are support-library AlertDialogs, unlike the
		// context-menu dialog above.
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		idle();
	}

	private String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	/** Types into the shown dialog's text field and presses OK. */
	private static void enter(String text)
	{
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// The field is the first child of the dialog's custom panel.
		EditText edit = (EditText)((ViewGroup)dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
		edit.setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps a time label and sets the shown time picker to hour:minute. */
	private static void pickTime(View label, int hour, int minute)
	{
		label.performClick();
		idle();
		TimePickerDialog picker = (TimePickerDialog)ShadowDialog.getLatestDialog();
		// The time only takes effect through the OK button, which fires the dialog's listener.
		picker.updateTime(hour, minute);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void clocksInAndOutWithSignatureSetsBreakAndCompletesTimesheet() throws Exception
	{
		// Clocks an employee in with a signature and then out with a refusal, rebuilds the
		// activity, and completes the timesheet with a break.
		menu(2);
		assertEquals("Start", clock("Ann Lee").getText().toString());
		clock("Ann Lee").performClick();
		idle();
		assertEquals("Ann Lee - Time In", ((TextView)activity.findViewById(R.id.signatureinfo)).getText().toString());
		click(R.id.btnSignatureSave);
		Timecard.TimePeriod period = activity.getTimecardForEmployee(employee(110)).getOpenTimePeriod();
		Signature signature = db.getSignatureManager().get(period.getStartSignatureId());
		// The saved signature stores a width of 152 and an encoded image.
		assertEquals(152, signature.getWidth());
		assertNotNull(signature.getEncodedSignature());
		assertEquals("Stop", clock("Ann Lee").getText().toString());

		// 90 minutes back keeps the following clock-out from being treated as within a minute.
		clockedInMinutesAgo(employee(110), 90);
		tapClock("Ann Lee", R.id.btnSignatureRefuse);
		// With the open period closed, it is the only period and is read by index.
		period = activity.getTimePeriodsForEmployee(employee(110)).get(0);
		assertNotNull(period.getTimeOut());
		assertTrue(period.getRefusedToSignOut());
		// A refused clock-out stores a time out, sets refusedToSignOut and leaves the stop
		// signature id at 0.
		assertEquals(0, period.getStopSignatureId());
		assertEquals("Start", clock("Ann Lee").getText().toString());
		// Recreating the activity on the timesheet (e.g. on rotation) rebuilds it without a crash.
		ActivityController<ShiftNavigationActivity> controller = Robolectric.buildActivity(ShiftNavigationActivity.class, activity.getIntent()).setup();
		activity = controller.get();
		menu(2);
		// recreate rebuilds the activity, so menu(2) has to be repeated before the timesheet rows
		// are available.
		activity = controller.recreate().get();
		menu(2);
		assertEquals("Start", clock("Ann Lee").getText().toString());

		((Spinner)activity.findViewById(R.id.timesheet_breaktime_spinner)).setSelection(2);
		idle();
		click(R.id.complete_yes);
		assertEquals(30, session().getBreaktime());
		assertTrue(session().isTimesheetComplete());
	}

	@Test
	public void clockOutWithinAMinuteDropsThePeriodAndCompletingAsksToStopRunningClocks() throws Exception
	{
		menu(2);
		// Clocking in and straight out saves no period at all.
		tapClock("Ann Lee", R.id.btnSignatureSave);
		tapClock("Ann Lee", R.id.btnSignatureSave);
		assertTrue(activity.getTimePeriodsForEmployee(employee(110)).isEmpty());
		assertEquals("Start", clock("Ann Lee").getText().toString());

		// A refused clock-in still opens a period, with refusedToSignIn set.
		tapClock("Ann Lee", R.id.btnSignatureRefuse);
		assertTrue(activity.getTimecardForEmployee(employee(110)).getOpenTimePeriod().getRefusedToSignIn());
		clockedInMinutesAgo(employee(110), 30);
		click(R.id.complete_yes);
		// Cancel leaves the running period, switches the radio back to No and keeps the timesheet
		// incomplete.
		verify(RUNNING, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(((RadioButton)activity.findViewById(R.id.complete_no)).isChecked());
		assertFalse(session().isTimesheetComplete());
		click(R.id.complete_yes);
		// OK closes the open period and completes the timesheet in the same step.
		verify(RUNNING, AlertDialog.BUTTON_POSITIVE);
		assertNull(activity.getTimecardForEmployee(employee(110)).getOpenTimePeriod());
		assertTrue(session().isTimesheetComplete());
		assertEquals("Start", clock("Ann Lee").getText().toString());
	}

	@Test
	public void totalHoursListsEmployeesWithTimeAndCompletesAfterStoppingClocks() throws Exception
	{
		// Employee 110 has one closed 90-minute period (1.50 hours); employee 111 has a period
		// that is still running.
		period(employee(110), 90, 0);
		period(employee(111), 30, null);
		menu(2);
		click(R.id.total);
		ListView list = (ListView)activity.findViewById(R.id.total_time_list);
		// The total list has one row per employee with time, including one whose clock is still
		// running.
		assertEquals(2, list.getCount());
		assertEquals("1.50", ((TextView)row(R.id.total_time_list, "Ann Lee").findViewById(R.id.total_hours)).getText().toString());

		click(R.id.complete_yes);
		verify(RUNNING, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(((RadioButton)activity.findViewById(R.id.complete_no)).isChecked());
		click(R.id.complete_yes);
		verify(RUNNING, AlertDialog.BUTTON_POSITIVE);
		assertNull(activity.getTimecardForEmployee(employee(111)).getOpenTimePeriod());
		assertTrue(session().isTimesheetComplete());

		// The context menu offers an employee to add to the timesheet; picking one opens that
		// employee's time entry screen.
		contextMenu(R.id.total_timesheet_add_employee, "John Smith");
		assertEquals("John Smith", ((TextView)activity.findViewById(R.id.employee_name)).getText().toString());
	}

	@Test
	public void editsOneEmployeesTimeEntries() throws Exception
	{
		// One closed 90-minute period, edited below while its start and end times are kept in in
		// and out.
		period(employee(110), 90, 0);
		Timecard.TimePeriod stored = activity.getTimePeriodsForEmployee(employee(110)).get(0);
		Calendar in = Calendar.getInstance();
		in.setTime(stored.getTimeIn());
		Calendar out = Calendar.getInstance();
		out.setTime(stored.getTimeOut());
		menu(2);
		row(R.id.timesheet_list, "Ann Lee").findViewById(R.id.employee_name).performClick();
		idle();
		assertEquals("1.50", text(R.id.sum_hours));
		// A picked date moves the period to that day, keeping its length; times picked after keep that date.
		View interval = ((ListView)activity.findViewById(R.id.total_time_list)).getChildAt(0);
		interval.findViewById(R.id.interval_date).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog)ShadowDialog.getLatestDialog();
		date.updateDate(2024, Calendar.JANUARY, 15);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		pickTime(interval.findViewById(R.id.start_time), in.get(Calendar.HOUR_OF_DAY), in.get(Calendar.MINUTE));
		pickTime(interval.findViewById(R.id.end_time), out.get(Calendar.HOUR_OF_DAY), out.get(Calendar.MINUTE));
		assertEquals("1.50", text(R.id.sum_hours));
		click(R.id.box_hourly_employee);
		click(R.id.time_entry_edit_comments);
		enter("Late start");
		// The added interval has no times set; after OK, the timecard holds two periods and its
		// clock reads Stop.
		click(R.id.total_timesheet_time_entry_add_interval);
		click(R.id.time_entry_ok_button);

		Timecard timecard = activity.getTimecardForEmployee(employee(110));
		assertTrue(timecard.isHourly());
		assertEquals("Late start", timecard.getComments());
		assertEquals(2, timecard.getTimePeriods().size());
		assertEquals("Stop", clock("Ann Lee").getText().toString());
		Timecard.TimePeriod moved = db.getTimecardTimePeriodManager().get(stored.getId());
		// in keeps the stored time of day, so this is the expected start on the new day.
		in.set(2024, Calendar.JANUARY, 15);
		assertEquals(in.getTime(), moved.getTimeIn());
		// The moved period keeps its original length.
		assertEquals(stored.getTimeOut().getTime() - stored.getTimeIn().getTime(), moved.getTimeOut().getTime() - moved.getTimeIn().getTime());
	}

	@Test
	public void removesTheTickedIntervalOfAScrolledListAndTheWholeEntry() throws Exception
	{
		for (int[] minutesAgo : PERIODS)
		{
			period(employee(110), minutesAgo[0], minutesAgo[1]);
		}
		menu(2);
		row(R.id.timesheet_list, "Ann Lee").findViewById(R.id.employee_name).performClick();
		idle();
		// Removes the 60-minute period that is scrolled out of view, leaving five 10-minute
		// periods totaling 50 minutes (0.83 hours).
		removeLastInterval(R.id.total_time_list, R.id.total_timesheet_time_entry_remove_interval);
		assertEquals("0.83", text(R.id.sum_hours));
		click(R.id.time_entry_ok_button);
		// The removal is stored only once OK is pressed.
		assertEquals(5, activity.getTimePeriodsForEmployee(employee(110)).size());

		row(R.id.timesheet_list, "Ann Lee").findViewById(R.id.employee_name).performClick();
		idle();
		click(R.id.time_entry_remove_entry_button);
		// The confirmation counts the remaining five periods; OK deletes all of them.
		verify("Are you sure you want to remove the 5 entries for this employee?", AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.getTimePeriodsForEmployee(employee(110)).isEmpty());
	}

	@Test
	public void recordsPerUnitServiceTimeForAnEmployee() throws Exception
	{
		menu(1);
		GridView grid = (GridView)activity.findViewById(R.id.per_unit_service_icons);
		// The first service in the grid is expected to be Sorting, and picking it selects the job
		// Sort and stack.
		assertEquals("Sorting", ((Service)grid.getItemAtPosition(0)).getName());
		shadowOf(grid).performItemClick(0);
		idle();
		assertEquals("Sort and stack", ((Job)((Spinner)activity.findViewById(R.id.spinner_per_unit_job)).getSelectedItem()).getName());
		contextMenu(R.id.per_unit_time_add_employee, "Ann Lee");
		click(R.id.per_unit_time_entry_add_interval);
		View interval = ((ListView)activity.findViewById(R.id.per_unit_time_list)).getChildAt(0);
		pickTime(interval.findViewById(R.id.start_time), 8, 0);
		// 8:00 to 9:30 gives 90 minutes, shown as 1.50 hours.
		pickTime(interval.findViewById(R.id.end_time), 9, 30);
		assertEquals("1.50", text(R.id.sum_hours));
		click(R.id.time_entry_edit_comments);
		enter("Dock 2");
		click(R.id.per_unit_time_entry_ok_button);

		View row = row(R.id.per_unit_time_list, "Ann Lee");
		assertEquals("1.50", ((TextView)row.findViewById(R.id.total_hours)).getText().toString());
		// The comment and the single period are stored on the employee's distribution-center
		// service.
		DistributionCenter.Service centerService = activity.getServiceCenterForEmployee(employee(110));
		assertEquals("Dock 2", centerService.getComments());
		assertEquals(1, centerService.getTimePeriods().size());
	}

	@Test
	public void perUnitTimeRemovesTheTickedIntervalSkipsEmptyOnesAndRemovesAnEmployee() throws Exception
	{
		menu(1);
		shadowOf((GridView)activity.findViewById(R.id.per_unit_service_icons)).performItemClick(0);
		idle();
		// Creates the employee's center service so the six periods below can be attached to its
		// id.
		DistributionCenter.Service centerService = activity.getOrCreateServiceCenterForEmployee(employee(110));
		for (int[] minutesAgo : PERIODS)
		{
			DistributionCenter.ServiceTimePeriod period = new DistributionCenter.ServiceTimePeriod();
			period.setDistributionCenterServiceId(centerService.getId().intValue());
			period.setTimeIn(ago(minutesAgo[0]));
			period.setTimeOut(ago(minutesAgo[1]));
			db.getDistributionCenterServiceTimePeriodManager().save(period);
		}
		contextMenu(R.id.per_unit_time_add_employee, "Ann Lee");
		removeLastInterval(R.id.per_unit_time_list, R.id.per_unit_time_entry_remove_interval);
		assertEquals("0.83", text(R.id.sum_hours));
		// An interval added with no times set is skipped on OK, so the count stays at five and the
		// sum at 0.83.
		click(R.id.per_unit_time_entry_add_interval);
		click(R.id.per_unit_time_entry_ok_button);
		assertEquals("0.83", ((TextView)row(R.id.per_unit_time_list, "Ann Lee").findViewById(R.id.total_hours)).getText().toString());
		assertEquals(5, activity.getServiceCenterForEmployee(employee(110)).getTimePeriods().size());

		row(R.id.per_unit_time_list, "Ann Lee").findViewById(R.id.employee_name).performClick();
		idle();
		click(R.id.time_entry_remove_entry_button);
		verify("Are you sure you want to remove this employee?", AlertDialog.BUTTON_POSITIVE);
		// Removing the employee deletes the center service and empties the list.
		assertNull(activity.getServiceCenterForEmployee(employee(110)));
		assertEquals(0, ((ListView)activity.findViewById(R.id.per_unit_time_list)).getCount());
	}

	@Test
	public void theTimeScreensSurviveTheActivityBeingRecreated() throws Exception
	{
		// Each screen is shown, then the activity is rebuilt as on a rotation, which goes back to the work orders.
		ActivityController<ShiftNavigationActivity> controller = Robolectric.buildActivity(ShiftNavigationActivity.class, activity.getIntent()).setup();
		activity = controller.get();
		menu(1);
		activity = controller.recreate().get();
		menu(1);
		shadowOf((GridView)activity.findViewById(R.id.per_unit_service_icons)).performItemClick(0);
		idle();
		activity = controller.recreate().get();
		menu(1);
		shadowOf((GridView)activity.findViewById(R.id.per_unit_service_icons)).performItemClick(0);
		idle();
		contextMenu(R.id.per_unit_time_add_employee, "Ann Lee");
		activity = controller.recreate().get();
		menu(2);
		row(R.id.timesheet_list, "Ann Lee").findViewById(R.id.employee_name).performClick();
		idle();
		activity = controller.recreate().get();
		idle();
		// After the last rebuild, the work order list is showing rather than the employee's time
		// entry screen.
		assertNotNull(activity.findViewById(R.id.work_order_list));
	}
}
