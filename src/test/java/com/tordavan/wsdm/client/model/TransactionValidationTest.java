/*
 * Walks one Transaction through validate, changing one field at a time. Each step clears the
 * previous failure and trips the next rule. validate returns a boolean and leaves its message in
 * the static Transaction.validationError, which the helper reads straight after the call. The
 * service, job and distribution center come from the shift the test logs into and starts, so the
 * PO # and Pallets rules follow that data.
 */
package com.tordavan.wsdm.client.model;

import static org.junit.Assert.assertEquals;

import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.ShiftNavigationActivity;
import com.tordavan.wsdm.client.ShiftTestSupport;
import com.tordavan.wsdm.client.TestSupport;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.persist.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The checks a work order passes before it can be marked complete, and the message each failure leaves. */
@RunWith(RobolectricTestRunner.class)
public class TransactionValidationTest extends TestSupport.WithServer
{
	@Test
	public void checksEachRuleInTurn() throws Exception
	{
		// Starting this activity with a logged-in, started shift fills the database and sets the
		// current distribution center. The service, job and receipt checks below all read from
		// these.
		Robolectric.buildActivity(ShiftNavigationActivity.class, ShiftTestSupport.logInAndStartShift()).setup();
		Database db = WSDMClientActivity.getDatabase();
		Transaction transaction = new Transaction();
		transaction.setService(db.getServiceManager().get(1));
		List<String> messages = new ArrayList<>();
		messages.add(validate(transaction));
		transaction.setPaymentType(Service.PaymentType.Check);
		messages.add(validate(transaction));
		transaction.setTimeIn(at(10));
		messages.add(validate(transaction));
		transaction.setTimeOut(at(9));
		messages.add(validate(transaction));
		transaction.setTimeOut(at(12));
		transaction.setDownTimeStart(at(9));
		messages.add(validate(transaction));
		transaction.setDownTimeStart(at(11));
		transaction.setDownTimeEnd(at(13));
		messages.add(validate(transaction));
		transaction.setDownTimeEnd(at(11));
		transaction.setJob(db.getJobManager().get(22));
		messages.add(validate(transaction));
		// One empty payment data point clears the check payment message. The empty service data
		// points then trip the PO # rule.
		transaction.currentPaymentDataPoints = Collections.singletonList(new Transaction.PaymentDataPoint());
		transaction.currentServiceDataPoints = new ArrayList<>();
		messages.add(validate(transaction));
		// Data point 102 with a null value still counts as missing.
		transaction.currentServiceDataPoints = Collections.singletonList(value(new Transaction.ServiceDataPoint(), 102, null));
		messages.add(validate(transaction));
		transaction.currentServiceDataPoints = Collections.singletonList(value(new Transaction.ServiceDataPoint(), 102, "PO-1"));
		transaction.currentJobDataPoints = new ArrayList<>();
		messages.add(validate(transaction));
		transaction.currentJobDataPoints = Collections.singletonList(value(new Transaction.JobDataPoint(), 106, "12"));
		// 60 + 30 is 90, short of 100.
		transaction.setLaborers(Arrays.asList(laborer(60), laborer(30)));
		messages.add(validate(transaction));
		// The share rule still fails when there is no job.
		transaction.setJob(null);
		messages.add(validate(transaction));
		transaction.setJob(db.getJobManager().get(22));
		transaction.setLaborers(Arrays.asList(laborer(60), laborer(40)));
		DistributionCenter center = ShiftActivity.getDistributionCenter();
		// With this bit set on the shared center's flags, validate fails with the receipt message
		// for this Check payment. Clearing it leaves the center's flags as they were, and the same
		// transaction then passes.
		center.setFlags(center.getFlags() | 0x0020);
		messages.add(validate(transaction));
		center.setFlags(center.getFlags() & ~0x0020);
		messages.add(validate(transaction));

		assertEquals(Arrays.asList("A payment type must be selected.", "The time in must be set.", "The time out must be set.",
				"The time out cannot be before the time in.", "The downtime start cannot be before the time in.",
				"The downtime end cannot be after the time out.", "The check payment information is missing.",
				"PO # is required.", "PO # is required.", "Pallets is required.", "The laborer shares must add up to 100%.",
				"The laborer shares must add up to 100%.",
				"Riverside DC requires a printed receipt for Check payments.", "valid"), messages);
	}

	/** The message validate leaves, or "valid". */
	private static String validate(Transaction transaction)
	{
		return transaction.validate() ? "valid" : Transaction.validationError;
	}

	private static Date at(int hour)
	{
		// A fixed base instant plus whole hours, so the times differ only by hour and compare in
		// hour order.
		return new Date(1700000000000L + hour * (long)DateUtils.MILLIS_IN_ONE_HOUR);
	}

	private static <T extends Transaction.TransactionDataPoint> T value(T dataPoint, int dataPointId, String value)
	{
		dataPoint.setDataPointId(dataPointId);
		dataPoint.setValue(value);
		return dataPoint;
	}

	private static Transaction.Laborer laborer(int contribution)
	{
		Transaction.Laborer laborer = new Transaction.Laborer();
		laborer.setContribution(contribution);
		return laborer;
	}
}
