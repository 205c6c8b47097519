/*
 * Exercises the generic SQLite persister behaviour through real persisters taken from the test
 * database. It covers saving, reading, updating and deleting plain rows, saving an object together
 * with its child rows, the many-to-many mapping between services and jobs, and transactions that
 * are committed or rolled back. Every test works on db from TestSupport.WithDatabase under
 * Robolectric, and the row counts it asserts assume the tables start empty.
 */
package com.tordavan.android.persist.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordavan.wsdm.client.TestSupport;
import com.tordavan.wsdm.client.model.AddonJob;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionException;
import com.tordavan.wsdm.client.persist.EmployeePersister;
import com.tordavan.wsdm.client.persist.ServiceJobMappingPersister;
import com.tordavan.wsdm.client.persist.TransactionExceptionPersister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SQLite persister layer, through the app's own Database and its persisters. */
@RunWith(RobolectricTestRunner.class)
public class SQLitePersisterTest extends TestSupport.WithDatabase
{
	/**
	 * A null id marks a new object that SQLite will number on save; a given id is one that should
	 * be kept as is.
	 */
	private static Employee employee(Long id, String first, String last)
	{
		Employee employee = new Employee();
		employee.setId(id);
		employee.setFirstName(first);
		employee.setLastName(last);
		employee.setType(1);
		return employee;
	}

	@Test
	public void savesReadsUpdatesAndRemovesRows()
	{
		EmployeePersister employees = db.getEmployeeManager();

		// A new object gets the row id SQLite assigns and both dates.
		Employee ann = employee(null, "Ann", "Lee");
		ann.setFlags(4L);
		assertTrue(employees.save(ann));
		assertNotNull(ann.getId());
		Employee read = employees.get(ann.getId());
		assertEquals("Ann Lee", read.getDisplayName());
		assertEquals(Long.valueOf(4), read.getFlags());
		// Dates are compared to the whole second, so the round trip only has to keep seconds.
		assertEquals(ann.getDateCreated().getTime() / 1000, read.getDateCreated().getTime() / 1000);

		// An id the server gave is kept; saving it again updates that row instead of adding one.
		Employee ben = employee(110L, "Ben", "Khan");
		assertTrue(employees.save(ben));
		ben.setLastName("Cole");
		assertTrue(employees.save(ben));
		// Two rows, not three: the second save of id 110 updated its row instead of adding one.
		assertEquals(2, employees.count());
		assertEquals("Ben Cole", employees.get(110).getDisplayName());
		assertEquals(1, employees.get("last_name='Cole'", false).size());

		// Removing: a gone row reports failure, a blank where clause deletes nothing.
		assertTrue(employees.remove(ben));
		// The row is already gone, so this second remove returns false.
		assertFalse(employees.remove(ben));
		assertNull(employees.get(110));
		// remove with a whitespace-only clause returns a count of 0, and delete with an empty
		// clause returns -1. The later size of 1 shows that neither call touched the first
		// employee's row.
		assertEquals(0, employees.remove(" "));
		assertEquals(-1, employees.delete(""));
		assertEquals(1, employees.getAll(false).size());
	}

	@Test
	public void savesDependentsWithTheRowAndReadsThemBack()
	{
		TransactionExceptionPersister exceptions = db.getTransactionExceptionManager();
		TransactionException damage = new TransactionException();
		// Transaction id 7 is what links this exception to the Transaction with id 7 that is
		// looked up below.
		damage.setTransactionId(7);
		damage.setItemCount(3);
		damage.setFaultOfCarrier(true);
		damage.setType(TransactionException.Type.Damage);
		for (String path : new String[] { "/a.jpg", "/b.jpg" })
		{
			TransactionException.Photo photo = new TransactionException.Photo();
			photo.setFilePath(path);
			damage.addPhoto(photo);
		}
		assertTrue(exceptions.save(damage));

		Transaction transaction = new Transaction();
		transaction.setId(7L);
		List<TransactionException> read = exceptions.getExceptions(transaction);
		assertEquals(1, read.size());
		assertEquals(TransactionException.Type.Damage, read.get(0).getType());
		assertEquals(Integer.valueOf(3), read.get(0).getItemCount());
		assertTrue(read.get(0).isFaultOfCarrier());
		assertEquals(2, read.get(0).getPhotos().size());
		// Saving the exception gave it an id and wrote that id into each photo row, so the photos
		// read back point to their parent.
		assertEquals(damage.getId().longValue(), read.get(0).getPhotos().get(0).getTransactionExceptionId());
		// Type.valueOf with an int that matches no type returns null instead of throwing.
		assertNull(TransactionException.Type.valueOf(4));

		// Removing the exceptions takes their photos with them.
		exceptions.removeExceptions(transaction);
		assertEquals(0, exceptions.count());
		assertEquals(0, db.getTransactionExceptionPhotoManager().count());
	}

	@Test
	public void mappingPersisterMapsReadsAndUnmapsBothSides()
	{
		Service unload = new Service();
		unload.setId(1L);
		assertTrue(db.getServiceManager().save(unload));
		List<Job> jobs = new ArrayList<Job>();
		// Jobs 21 to 24 are saved; jobs.get(0) is job 21 and jobs.get(3) is job 24.
		for (long id = 21; id <= 24; id++)
		{
			Job job = new Job();
			job.setId(id);
			job.setName("Job " + id);
			assertTrue(db.getJobManager().save(job));
			jobs.add(job);
		}
		AddonJob shrinkWrap = new AddonJob();
		// Job 23 is an add-on to job 22, which is why it is left out of the primary jobs below.
		shrinkWrap.setAddToJobId(22);
		shrinkWrap.setAddedJobId(23);
		assertTrue(db.getAddonJobManager().save(shrinkWrap));

		ServiceJobMappingPersister serviceJobs = db.getServiceJobMappingManager();
		// map takes the service id and the ids of its jobs, so this call writes three mapping rows
		// for service 1.
		assertTrue(serviceJobs.map(1, Arrays.asList(21, 22, 23)));
		assertEquals(3, serviceJobs.getSecondaryObjects(unload, false).size());
		// The add-on job is not one of the service's primary jobs.
		List<Job> primary = serviceJobs.getPrimaryJobs(unload);
		// Of jobs 21, 22 and 23, only 21 and 22 count as primary, because 23 is an add-on job.
		assertEquals(2, primary.size());
		assertFalse(primary.get(0).getId() == 23 || primary.get(1).getId() == 23);
		// From the job side, job 21 maps back to service 1.
		assertEquals(Long.valueOf(1), serviceJobs.getPrimaryObjects(jobs.get(0), false).get(0).getId());

		// Mapping again replaces the service's jobs; an empty list clears them.
		assertTrue(serviceJobs.map(1, Arrays.asList(22, 24)));
		// Only the rows for 22 and 24 remain; the earlier rows for 21, 22 and 23 were replaced.
		assertEquals(2, serviceJobs.count());
		assertTrue(serviceJobs.unMap(unload, jobs.get(3)));
		assertFalse(serviceJobs.unMap(unload, jobs.get(3)));
		// Only 22 was still mapped here, yet the count below shows it was removed while the call
		// still returned false, because 21 was no longer mapped.
		assertFalse(serviceJobs.unMap(unload, jobs.subList(0, 2)));
		assertEquals(0, serviceJobs.count());
		assertTrue(serviceJobs.map(1, Arrays.asList(21, 22)));
		// removeSecondary drops every mapping row of job 21 and returns how many it removed, here
		// one.
		assertEquals(1, serviceJobs.removeSecondary(jobs.get(0)));
		assertTrue(serviceJobs.map(1, new ArrayList<Integer>()));
		assertEquals(0, serviceJobs.count());
	}

	@Test
	public void transactionEndedWithoutSuccessKeepsNothing()
	{
		EmployeePersister employees = db.getEmployeeManager();
		// Both saves happen inside a database transaction, and endTransaction(false) rolls them
		// back, so no rows are left.
		db.startTransaction();
		employees.save(employee(1L, "Ann", "Lee"));
		employees.save(employee(2L, "Ben", "Khan"));
		db.endTransaction(false);
		assertEquals(0, employees.count());

		// The persister's own transaction calls give the same result; passing true commits the
		// save.
		employees.startTransaction();
		employees.save(employee(1L, "Ann", "Lee"));
		employees.endTransaction(true);
		assertEquals(1, employees.count());
	}
}
