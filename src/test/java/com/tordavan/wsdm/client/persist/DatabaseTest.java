package com.tordavan.wsdm.client.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tordavan.wsdm.client.TestSupport;
import com.tordavan.wsdm.client.model.Employee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest extends TestSupport.WithDatabase
{
	@Test
	public void clearBacksUpTheFileThenEmptiesTheTablesAndRestoreBringsItBack() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Employee employee = new Employee();
		employee.setId(100L);
		employee.setUsername("jsmith");
		assertTrue(db.getEmployeeManager().save(employee));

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
		TestSupport.idleUntil(() -> cleared.get() != null);
		assertTrue(cleared.get());
		assertEquals(0, db.getEmployeeManager().count());
		assertTrue(context.getDatabasePath("wsdm_client_bak").length() > 0);

		assertTrue(db.restoreBackupDatabase());
		assertEquals("jsmith", db.getEmployeeManager().getEmployee("jsmith").getUsername());
		assertFalse(context.getDatabasePath("wsdm_client_bak").exists());

		// The backup is used up: a second restore fails and leaves the live data in place.
		assertFalse(db.restoreBackupDatabase());
		assertEquals(1, db.getEmployeeManager().count());
	}
}
