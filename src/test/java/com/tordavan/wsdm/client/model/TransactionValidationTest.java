package com.tordavan.wsdm.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.persist.TransactionServiceDataPointPersister;
import com.tordavan.wsdm.client.view.OpenShift;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The reasons Transaction.validate gives (through ShiftActivity.getValidationString) for a work order that cannot be completed. */
@RunWith(RobolectricTestRunner.class)
public class TransactionValidationTest
{
	private OpenShift shift;
	private Transaction tx;

	@Before
	public void setUp() throws Exception
	{
		shift = new OpenShift();
		// Scheduled for today: Unload, job Floor load, 08:00 to 10:30, PO-4711.
		tx = WSDMClientActivity.getDatabase().getTransactionManager().get(900001L);
		tx.setCurrentServiceDataPoints();
		tx.setCurrentJobDataPoints();
	}

	@After
	public void tearDown()
	{
		shift.close();
	}

	private void assertInvalid(String reason)
	{
		assertFalse(reason, tx.validate());
		assertEquals(reason, Transaction.validationError);
	}

	@Test
	public void namesTheFirstMissingOrWrongPartOfTheWorkOrder()
	{
		assertInvalid("A payment type must be selected.");
		tx.setPaymentType(Service.PaymentType.Cash);
		Date in = tx.getTimeIn(), out = tx.getTimeOut();

		tx.setTimeIn(null);
		assertInvalid("The time in must be set.");
		tx.setTimeIn(in);
		tx.setTimeOut(null);
		assertInvalid("The time out must be set.");
		tx.setTimeOut(DateUtils.addMinutesToDate(in, -1));
		assertInvalid("The time out cannot be before the time in.");
		tx.setTimeOut(out);
		tx.setDownTimeStart(DateUtils.addMinutesToDate(in, -1));
		assertInvalid("The downtime start cannot be before the time in.");
		tx.setDownTimeStart(null);
		tx.setDownTimeEnd(DateUtils.addMinutesToDate(out, 1));
		assertInvalid("The downtime end cannot be after the time out.");
		tx.setDownTimeEnd(null);

		Transaction.ServiceDataPoint poNumber = TransactionServiceDataPointPersister.findDataPointFromListByDataPointId(tx.currentServiceDataPoints, 102);
		poNumber.setValue("");
		assertInvalid("PO # is required.");
		poNumber.setValue("PO-4711");

		tx.laborers.add(laborer(50));
		tx.laborers.add(laborer(30));
		assertInvalid("The laborer shares must add up to 100%.");
		tx.laborers.get(1).setContribution(50);

		DistributionCenter center = ShiftActivity.getDistributionCenter();
		long flags = center.getFlags();
		center.setFlags(flags | DistributionCenter.Flag.RequireCashReceipts.getValue());
		assertInvalid("Riverside DC requires a printed receipt for Cash payments.");
		center.setFlags(flags);

		tx.setPaymentType(Service.PaymentType.Check);
		assertInvalid("The check payment information is missing.");
		tx.setPaymentType(Service.PaymentType.Invoice);
		assertTrue(tx.validate());
		assertEquals("", Transaction.validationError);
	}

	private static Transaction.Laborer laborer(int contribution)
	{
		Transaction.Laborer laborer = new Transaction.Laborer();
		laborer.setContribution(contribution);
		return laborer;
	}
}
