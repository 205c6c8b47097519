/*
 * Checks which work orders filterScheduledTransactions keeps for the schedule: only those with
 * group id 0 whose time in falls on the given day, and, when a dock is given, only those whose
 * DockID value equals that dock's id. Four work orders probe the edges: the first and last second
 * of the day, the next midnight, and one already in group 7.
 */
package com.tordavan.wsdm.client.persist;

import static org.junit.Assert.assertEquals;

import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.TestSupport;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.Dock;
import com.tordavan.wsdm.client.model.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** Which downloaded work orders the schedule screen lists (filterScheduledTransactions). */
@RunWith(RobolectricTestRunner.class)
public class TransactionPersisterTest extends TestSupport.WithDatabase
{
	/**
	 * Month 4 is May, because GregorianCalendar months start at 0; the 9:30 time is replaced by
	 * setTime wherever a day edge is needed.
	 */
	private static final Date DAY = new GregorianCalendar(2025, 4, 12, 9, 30).getTime();

	/**
	 * Group id 0 marks a work order not yet in a group, the only kind the filter keeps.
	 */
	private static Transaction tx(long id, int groupId, Date timeIn)
	{
		Transaction tx = new Transaction();
		tx.setId(id);
		tx.setTransactionGroupId(groupId);
		tx.setTimeIn(timeIn);
		return tx;
	}

	@Test
	public void schedulesAreTheUngroupedWorkOrdersOfTheDayAtTheDock()
	{
		TransactionPersister persister = db.getTransactionManager();
		// Midnight and 23:59:59 are the two ends of the day, and the assertions expect both to be
		// kept.
		Transaction first = tx(1, 0, DateUtils.setTime(DAY, 0, 0, 0, 0)), last = tx(2, 0, DateUtils.setTime(DAY, 23, 59, 59, 0));
		// nextDay sits one second after last and so falls outside the day; taken is on the day but
		// is excluded by its group 7.
		Transaction nextDay = tx(3, 0, DateUtils.addDaysToDate(DateUtils.setTime(DAY, 0, 0, 0, 0), 1)), taken = tx(4, 7, DAY);
		List<Transaction> all = Arrays.asList(first, last, nextDay, taken);

		// The DockID code tells the filter that values of data point 108 name a dock.
		DataPoint dockPoint = new DataPoint();
		dockPoint.setId(108L);
		dockPoint.setCode(DataPoint.Code.DockID);
		// The value "2" places transaction 2 (last) at the dock with id 2.
		Transaction.ServiceDataPoint atDockTwo = new Transaction.ServiceDataPoint();
		atDockTwo.setTransactionId(2);
		atDockTwo.setDataPointId(108);
		atDockTwo.setValue("2");
		Dock dockOne = new Dock(), dockTwo = new Dock();
		dockOne.setId(1L);
		dockTwo.setId(2L);

		List<DataPoint> points = Collections.singletonList(dockPoint);
		List<Transaction.ServiceDataPoint> values = Collections.singletonList(atDockTwo);
		assertEquals(Arrays.asList(first, last), persister.filterScheduledTransactions(null, null, all, points, values, null, DAY));
		// dockTwo's id 2 matches only last's value "2".
		assertEquals(Collections.singletonList(last), persister.filterScheduledTransactions(null, null, all, points, values, dockTwo, DAY));
		// first has no dock value at all, so a chosen dock excludes it as well.
		assertEquals(Collections.emptyList(), persister.filterScheduledTransactions(null, null, all, points, values, dockOne, DAY));
		// A null day drops the day check but not the group check, so nextDay returns and taken
		// stays out.
		assertEquals(Arrays.asList(first, last, nextDay), persister.filterScheduledTransactions(null, null, all, points, values, null, null));
	}
}
