package com.tordavan.wsdm.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.TestSupport;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScheduleListFragmentTest
{
	private OpenShift shift;
	private ListView list;

	@Before
	public void setUp() throws Exception
	{
		shift = new OpenShift();
	}

	@After
	public void tearDown()
	{
		shift.close();
	}

	/** Drawer item "Schedule": waits for the background load of the rows. */
	private void openSchedule(int rows) throws Exception
	{
		((ListView)shift.activity.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
		ShadowLooper.idleMainLooper();
		list = (ListView)shift.activity.findViewById(R.id.schedule_list);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == rows);
	}

	private Transaction row(int position)
	{
		return (Transaction)list.getAdapter().getItem(position);
	}

	@Test
	public void filtersAndCombinesTodaysScheduledWorkOrdersIntoANewGroup() throws Exception
	{
		openSchedule(2);    // the third scheduled work order is tomorrow's
		EditText filter = (EditText)shift.activity.findViewById(R.id.schedule_list_filter);
		filter.setText("4712");
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(row(0).getServiceDisplayLabel().contains("PO-4712"));
		shift.activity.findViewById(R.id.schedule_list_filterclear).performClick();
		assertEquals(2, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		assertTrue(shift.activity.findViewById(R.id.schedule_list_combinenew).isEnabled());
		Transaction first = row(0), second = row(1);
		shift.activity.findViewById(R.id.schedule_list_combinenew).performClick();
		ShadowLooper.idleMainLooper();

		ListView groupRows = (ListView)shift.activity.findViewById(R.id.work_order_transaction_list);
		assertEquals(2, groupRows.getAdapter().getCount());
		TransactionGroup group = WSDMClientActivity.getDatabase().getTransactionGroupManager().get(first.getTransactionGroupId());
		assertEquals(shift.activity.getShift().getId().intValue(), group.getShiftSessionId());
		assertEquals(group.getId().intValue(), WSDMClientActivity.getDatabase().getTransactionManager().get(second.getId()).getTransactionGroupId());
	}
}
