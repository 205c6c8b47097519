/*
 * Runs Database operations on the test database. The first test clears the data behind a backup
 * and restores it. The second checks that a laborer's work order overlapping a center service
 * period in the same shift session is flagged. Rows are saved one after another, and each save
 * assigns the id that the next row links to.
 */
package com.tordavan.wsdm.client.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.TestSupport;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest extends TestSupport.WithDatabase
{
	private static final long HOUR = DateUtils.MILLIS_IN_ONE_HOUR;

	@Test
	public void clearBacksUpTheFileThenEmptiesTheTablesAndRestoreBringsItBack() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Employee employee = new Employee();
		employee.setId(100L);
		employee.setUsername("jsmith");
		assertTrue(db.getEmployeeManager().save(employee));

		// Stays null until the listener fires, so the wait below can tell a finished clear from a
		// pending one.
		final AtomicReference<Boolean> cleared = new AtomicReference<Boolean>();
		db.clear(new Database.DatabaseOperationCompletionListener()
		{
			@Override
			public void prepareForOperation()
			{
			}

			@Override
			public void onOperationComplete(boolean isSuccess)
			{
				cleared.set(isSuccess);
			}
		}).execute();
		// clear runs on execute and reports through the listener, so the test idles until
		// onOperationComplete has stored a result.
		TestSupport.idleUntil(() -> cleared.get() != null);
		assertTrue(cleared.get());
		assertEquals(0, db.getEmployeeManager().count());
		// The backup sits at the database path wsdm_client_bak and must hold data once the clear
		// is done.
		assertTrue(context.getDatabasePath("wsdm_client_bak").length() > 0);

		assertTrue(db.restoreBackupDatabase());
		assertEquals("jsmith", db.getEmployeeManager().getEmployee("jsmith").getUsername());
		// A successful restore deletes the backup file.
		assertFalse(context.getDatabasePath("wsdm_client_bak").exists());

		// The backup is used up: a second restore fails and leaves the live data in place.
		assertFalse(db.restoreBackupDatabase());
		assertEquals(1, db.getEmployeeManager().count());
	}

	@Test
	public void aWorkOrderThatSpansALaborersServicePeriodIsAConflict()
	{
		Employee employee = new Employee();
		employee.setId(110L);
		assertTrue(db.getEmployeeManager().save(employee));
		DistributionCenter.Service centerService = new DistributionCenter.Service();
		centerService.setEmployeeId(110);
		centerService.setShiftSessionId(5);
		assertTrue(db.getDistributionCenterServiceManager().save(centerService));
		DistributionCenter.ServiceTimePeriod period = new DistributionCenter.ServiceTimePeriod();
		// The center service's id comes from its save and links the period to it.
		period.setDistributionCenterServiceId(centerService.getId().intValue());
		// The period runs from hour 2 to hour 3 after the epoch. The work order below runs from
		// hour 1 to hour 4, so it covers the period wholly.
		period.setTimeIn(new Date(2 * HOUR));
		period.setTimeOut(new Date(3 * HOUR));
		assertTrue(db.getDistributionCenterServiceTimePeriodManager().save(period));
		TransactionGroup group = new TransactionGroup();
		group.setShiftSessionId(5);
		assertTrue(db.getTransactionGroupManager().save(group));
		Transaction workOrder = new Transaction();
		workOrder.setTransactionGroupId(group.getId().intValue());
		workOrder.setTimeIn(new Date(HOUR));
		workOrder.setTimeOut(new Date(4 * HOUR));
		assertTrue(db.getTransactionManager().save(workOrder));
		Transaction.Laborer laborer = new Transaction.Laborer();
		laborer.setTransactionId(workOrder.getId().intValue());
		laborer.setEmployeeId(110);
		assertTrue(db.getTransactionLaborerManager().save(laborer));

		// Employee 110 works that order in session 5 during the center service period, which
		// counts as one conflict.
		assertEquals(1, db.getDistributionCenterServiceManager().ValidateCenterServicesByShift(5));
	}
}
