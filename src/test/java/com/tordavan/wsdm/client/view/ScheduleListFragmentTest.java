/*
 * Drives the schedule screen of a shift opened by OpenShift against the test server. One test
 * lists the schedule offered by the Add button and narrows it by dock, by text and by date. The
 * other two tick rows and group the ticked work orders, either into a new group or into an
 * existing unfinished one. Per the assertions, work orders 900001 and 900002 are scheduled today
 * and 900003 tomorrow, 900002 is at Dock B, and only 900001 matches "4711".
 */
package com.tordavan.wsdm.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.TestSupport;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionGroup;
import com.tordavan.wsdm.client.persist.TransactionPersister;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScheduleListFragmentTest
{
	private OpenShift shift;
	private TransactionPersister transactions;

	@Before
	public void setUp() throws Exception
	{
		shift = new OpenShift();
		// This is the database the app itself uses, so group ids written by the screen can be read
		// back.
		transactions = WSDMClientActivity.getDatabase().getTransactionManager();
	}

	@After
	public void tearDown()
	{
		shift.close();
	}

	/** Waits for the background reload of the schedule rows. */
	private void awaitRows(int rows) throws Exception
	{
		// Rows are reloaded in the background, so the count is polled until it matches instead of
		// read after a single idle.
		TestSupport.idleUntil(() -> shift.list(R.id.schedule_list).getAdapter().getCount() == rows);
	}

	private void openSchedule(int rows) throws Exception
	{
		// Drawer item 3 opens the schedule screen.
		shift.list(R.id.left_drawer).performItemClick(null, 3, 3);
		ShadowLooper.idleMainLooper();
		awaitRows(rows);
	}

	/** Ticks the row of the scheduled work order with the given id. */
	private void tick(long id)
	{
		ListView list = shift.list(R.id.schedule_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Every row with a matching id is ticked; an id not in the list ticks nothing.
			if (((Transaction)list.getAdapter().getItem(i)).getId() == id)
			{
				list.performItemClick(null, i, i);
			}
		}
	}

	@Test
	public void listsTheScheduleOfferedByAddAndFiltersItByDockTextAndDate() throws Exception
	{
		// Confirming the Add dialog opens the schedule for today.
		shift.click(R.id.work_order_add);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		awaitRows(2);    // the third scheduled work order is tomorrow's

		Spinner dock = (Spinner)shift.activity.findViewById(R.id.schedule_list_dock);
		dock.setSelection(2);    // Dock B
		awaitRows(1);
		// Only 900002 is at Dock B.
		assertEquals(900002L, ((Transaction)shift.list(R.id.schedule_list).getAdapter().getItem(0)).getId().longValue());
		dock.setSelection(0);    // All
		awaitRows(2);

		((EditText)shift.activity.findViewById(R.id.schedule_list_filter)).setText("4711");
		assertEquals(1, shift.list(R.id.schedule_list).getAdapter().getCount());
		assertEquals(900001L, ((Transaction)shift.list(R.id.schedule_list).getAdapter().getItem(0)).getId().longValue());
		// Clearing the filter brings back both of today's rows.
		shift.click(R.id.schedule_list_filterclear);
		assertEquals(2, shift.list(R.id.schedule_list).getAdapter().getCount());

		shift.click(R.id.schedule_list_date);
		// Tomorrow is computed from the current clock, so the picked day shows only 900003.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		DatePickerDialog picker = (DatePickerDialog)ShadowDialog.getLatestDialog();
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitRows(1);
		assertEquals(900003L, ((Transaction)shift.list(R.id.schedule_list).getAdapter().getItem(0)).getId().longValue());
	}

	@Test
	public void combinesTheTickedWorkOrdersIntoANewGroup() throws Exception
	{
		openSchedule(2);
		tick(900001L);
		tick(900002L);
		// With two rows ticked, taking a single new work order is disabled.
		assertFalse(shift.activity.findViewById(R.id.schedule_list_newtransaction).isEnabled());
		// Combining moves both work orders into a new group and shows them in the work-order list.
		shift.click(R.id.schedule_list_combinenew);

		assertEquals(2, shift.list(R.id.work_order_transaction_list).getAdapter().getCount());
		TransactionGroup group = WSDMClientActivity.getDatabase().getTransactionGroupManager().get(transactions.get(900001L).getTransactionGroupId());
		// The new group belongs to the open shift.
		assertEquals(shift.activity.getShift().getId().intValue(), group.getShiftSessionId());
		assertEquals(group.getId().intValue(), transactions.get(900002L).getTransactionGroupId());
	}

	@Test
	public void takesOneAsNewAndCombinesAnotherWithThatUnfinishedGroup() throws Exception
	{
		openSchedule(2);
		// 900002 is taken alone and then saved unfinished, so the schedule that is opened
		// afterwards lists only 900001.
		tick(900002L);
		shift.click(R.id.schedule_list_newtransaction);
		ListView rows = shift.list(R.id.work_order_transaction_list);
		assertEquals(1, rows.getAdapter().getCount());
		// Edit, then Done on the shipment tab: the work order is saved unfinished (no time out), "No" to printing.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.transaction_group_list_button).performClick();
		ShadowLooper.idleMainLooper();
		shift.click(R.id.work_order_shipment_done);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		openSchedule(1);
		tick(900001L);
		// Combining with an existing group is enabled once a row is ticked and an unfinished group
		// exists.
		assertTrue(shift.activity.findViewById(R.id.schedule_list_combineexisting).isEnabled());
		shift.click(R.id.schedule_list_combineexisting);
		// Cancel, then open the dialog again: it shows the same list of unfinished work orders.
		((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		shift.click(R.id.schedule_list_combineexisting);
		// The row view's parent's parent is the dialog's ListView; its item 0 is the unfinished
		// group that holds 900002.
		ListView partial = (ListView)((android.app.AlertDialog)ShadowDialog.getLatestDialog()).findViewById(R.id.partial_txtitem).getParent().getParent();
		partial.performItemClick(partial.getAdapter().getView(0, null, partial), 0, 0);
		ShadowLooper.idleMainLooper();

		assertEquals(2, shift.list(R.id.work_order_transaction_list).getAdapter().getCount());
		// Both work orders now share the group that 900002 was put in.
		assertEquals(transactions.get(900002L).getTransactionGroupId(), transactions.get(900001L).getTransactionGroupId());
	}
}
