/*
 * Saves data points, options, job mappings, conditions, transaction job values and add-on jobs
 * through the database's persisters, then reads them back by job, mapping, transaction or option.
 * Helpers that save assert that the save succeeded, so a failing insert stops the test inside the
 * helper. Every option, mapping and condition refers to data point 19, so the reads differ only in
 * the other ids.
 */
package com.tordavan.wsdm.client.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordavan.wsdm.client.TestSupport;
import com.tordavan.wsdm.client.model.AddonJob;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.DataPointMapping;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.JobDataPoint;
import com.tordavan.wsdm.client.model.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data point, add-on job and transaction data point persisters round-tripping real rows. */
@RunWith(RobolectricTestRunner.class)
public class DataPointPersistersTest extends TestSupport.WithDatabase
{
	private static Job job(long id)
	{
		Job job = new Job();
		job.setId(id);
		return job;
	}

	private static DataPoint.Option option(long id, String value, boolean frequent)
	{
		DataPoint.Option option = new DataPoint.Option();
		option.setId(id);
		option.setDataPointId(19);
		option.setValue(value);
		option.setFrequent(frequent);
		return option;
	}

	/**
	 * Saves a mapping of data point 19 to the job with id jobId. The test below shows that flags 1
	 * reads back as required and flags 0 as not required.
	 */
	private JobDataPoint jobMapping(long id, int jobId, int flags)
	{
		JobDataPoint mapping = new JobDataPoint();
		mapping.setId(id);
		mapping.setModelObjectId(jobId);
		mapping.setDataPointId(19);
		mapping.setFlags(flags);
		assertTrue(db.getJobDataPointManager().save(mapping));
		return mapping;
	}

	/**
	 * Attaches a required or optional rule for one option to the mapping with id mapId.
	 */
	private void condition(int mapId, int optionId, boolean required)
	{
		JobDataPoint.Condition condition = new JobDataPoint.Condition();
		condition.setDataPointMapId(mapId);
		condition.setDataPointId(19);
		condition.setDataPointOptionId(optionId);
		condition.setRequired(required);
		assertTrue(db.getJobDataPointConditionManager().save(condition));
	}

	@Test
	public void jobMappingsJoinTheDataPointItsOptionsAndConditions()
	{
		DataPoint carrier = new DataPoint();
		carrier.setId(19L);
		carrier.setName("Carrier");
		carrier.setOptions(new ArrayList<DataPoint.Option>(Arrays.asList(option(501, "UPS", true), option(502, "FedEx", false))));
		// Saving the data point also stores its two options, which the option manager later reads
		// back by id.
		assertTrue(db.getDataPointManager().save(carrier));

		jobMapping(301, 21, 0);
		jobMapping(302, 22, 1);
		condition(301, 501, true);
		condition(301, 502, false);
		// A condition whose mapping is gone is not loaded.
		condition(999, 501, true);

		List<DataPointMapping> mappings = DataPointMapping.getMappings(job(21), db.getDataPointManager(),
				db.getJobDataPointManager(), db.getJobDataPointConditionManager());
		// Only the job 21 mapping is returned; the job 22 mapping is left out.
		assertEquals(1, mappings.size());
		DataPointMapping mapping = mappings.get(0);
		assertEquals("Carrier", mapping.getDataPoint().getName());
		assertEquals(2, mapping.getDataPoint().getOptions().size());
		assertTrue(db.getDataPointOptionManager().get(501).isFrequent());
		assertFalse(db.getDataPointOptionManager().get(502).isFrequent());
		assertFalse(mapping.isRequired());
		assertEquals(2, mapping.getConditions().size());
		// The manager returns 2 of the 3 saved conditions, the same two that the mapping holds.
		assertEquals(2, db.getJobDataPointConditionManager().getConditions().size());
		// Option 501's condition was saved as required and 502's as optional, and the mapping
		// reports each one that way for data point 19.
		assertEquals(DataPointMapping.ConditionState.Required, mapping.applicableToDataPointOption(mapping.getConditions(), 19, 501));
		assertEquals(DataPointMapping.ConditionState.Optional, mapping.applicableToDataPointOption(mapping.getConditions(), 19, 502));

		assertTrue(DataPointMapping.getMappings(job(22), db.getDataPointManager(), db.getJobDataPointManager(),
				db.getJobDataPointConditionManager()).get(0).isRequired());
	}

	private Transaction.JobDataPoint jobValue(long transactionId, int jobId, int dataPointId, String value)
	{
		Transaction.JobDataPoint point = new Transaction.JobDataPoint();
		point.setTransactionId((int)transactionId);
		point.setJobId(jobId);
		point.setDataPointId(dataPointId);
		point.setValue(value);
		assertTrue(db.getTransactionJobDataPointManager().save(point));
		return point;
	}

	@Test
	public void transactionJobDataPointsAreReadPerTransactionAndJob()
	{
		TransactionJobDataPointPersister points = db.getTransactionJobDataPointManager();
		Transaction transaction = new Transaction();
		transaction.setId(5L);
		jobValue(5, 21, 107, "350");
		jobValue(5, 23, 106, "12");
		jobValue(6, 21, 107, "120");

		// Transaction 5 has two values, and neither read returns the value saved for transaction
		// 6.
		assertEquals(2, points.getDataPoints(transaction).size());
		assertEquals(2, points.getTransactionDataPoints(transaction).size());
		DataPoint pallets = new DataPoint();
		pallets.setId(106L);
		// The lookup goes by data point id across all the transaction's jobs, so id 106 finds job
		// 23's value. An id with no value gives null.
		Transaction.JobDataPoint read = points.getTransactionDataPoint(transaction, pallets);
		assertEquals(23, read.getJobId());
		assertEquals("12", read.getValue());
		pallets.setId(999L);
		assertNull(points.getTransactionDataPoint(transaction, pallets));
		// Narrowed to job 21, only the "350" items value remains.
		List<Transaction.JobDataPoint> forJob = points.getJobDataPoints(transaction, job(21));
		assertEquals(1, forJob.size());
		assertEquals("350", forJob.get(0).getValue());
		assertEquals(107, forJob.get(0).getDataPointId());

		// removeAll drops the transaction's points from the table and from the list in memory.
		List<Transaction.JobDataPoint> all = points.getAll(false);
		assertTrue(points.removeAll(5, all));
		// Of the 3 rows, 2 belong to transaction 5, so 1 is left in the list and 1 in the table.
		assertEquals(1, all.size());
		assertEquals(1, points.count());
	}

	@Test
	public void addonJobsAreReadForTheJobTheyAddTo()
	{
		// Two add-ons for job 22, each carrying data point 106.
		for (int added : new int[] { 23, 24 })
		{
			AddonJob addonJob = new AddonJob();
			addonJob.setAddToJobId(22);
			addonJob.setAddedJobId(added);
			addonJob.setDataPointId(106);
			assertTrue(db.getAddonJobManager().save(addonJob));
		}
		// This one is saved for job 21, so it must not show up in job 22's list.
		AddonJob other = new AddonJob();
		other.setAddToJobId(21);
		other.setAddedJobId(23);
		assertTrue(db.getAddonJobManager().save(other));

		List<AddonJob> addons = db.getAddonJobManager().getAddonJobs(22);
		assertEquals(2, addons.size());
		// Index 1 is the second add-on saved, so this check relies on rows coming back in the
		// order they were saved.
		assertEquals(24, addons.get(1).getAddedJobId());
		assertEquals(106, addons.get(1).getDataPointId());
		// A job with no add-ons gives an empty list, not null.
		assertEquals(0, db.getAddonJobManager().getAddonJobs(25).size());
	}
}
