/*
 * Robolectric tests of printing from the shift screen to the default Bluetooth printer, with a
 * test server running. Each setUp logs in and saves one open shift with a single finished, priced
 * Unload work order in a group: its service and job data points, one laborer at 100% and pricing
 * model 81. The tests open the shift screen for that shift, drive the print menu and its dialogs,
 * then check the lines that reached the printer and the receipt and summary rows saved. Another
 * test checks the alerts shown when no printer is chosen and when the printer cannot be reached.
 */
package com.tordavan.wsdm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionGroup;
import com.tordavan.wsdm.client.persist.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Printing receipts, job summaries and the shift summary on the default Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
public class ShiftPrintingTest extends TestSupport.WithServer
{
	/**
	 * The open shift saved by setUp; openShift passes its id to the shift screen.
	 */
	private ShiftSession shift;
	/**
	 * The one work order of the shift, kept so tests can change it and compare its id with the
	 * printout.
	 */
	private Transaction workOrder;

	@Before
	public void setUp() throws Exception
	{
		// Logging in first makes the supervisor employee available from the employee manager.
		TestSupport.logIn();
		Database db = WSDMClientActivity.getDatabase();

		shift = new ShiftSession();
		shift.setStartDate(new Date());
		shift.setDockId(1);
		shift.setShiftId(1);
		shift.setSupervisor(db.getEmployeeManager().getEmployee(TestSupport.USERNAME));
		shift.setIsOpen(true);
		db.getShiftSessionManager().save(shift);

		// A finished Unload work order: 350 items on the floor-load job is $25.00 + 350 x $0.05.
		workOrder = new Transaction();
		workOrder.setSupervisor(shift.getSupervisor());
		workOrder.setService(db.getServiceManager().get(1));
		workOrder.setJob(db.getJobManager().get(21));
		workOrder.setPaymentType(Service.PaymentType.Cash);
		workOrder.setNewPercentComplete(100);
		workOrder.setInternalStatus(2);
		db.getTransactionManager().save(workOrder);
		// Each pair is a data point id and its value, saved as a service data point of the work
		// order; the long third value tests cutting to the paper width.
		String[][] values = { { "19", "UPS" }, { "102", "PO-4711" }, { "103", "TR-881-REFRIGERATED-53FT-UNIT7" },
				{ "104", "TK-12" }, { "105", "350" }, { "101", "3" } };
		for (String[] value : values)
		{
			Transaction.ServiceDataPoint dataPoint = new Transaction.ServiceDataPoint();
			dataPoint.setTransactionId(workOrder.getId().intValue());
			dataPoint.setDataPointId(Integer.parseInt(value[0]));
			dataPoint.setValue(value[1]);
			db.getTransactionServiceDataPointManager().save(dataPoint);
		}
		// The job data point gives the item count, which together with the existing comment's
		// rates makes $25.00 + 350 × $0.05 = $42.50.
		Transaction.JobDataPoint items = new Transaction.JobDataPoint();
		items.setTransactionId(workOrder.getId().intValue());
		items.setJobId(21);
		items.setDataPointId(107);
		items.setValue("350");
		db.getTransactionJobDataPointManager().save(items);
		// One laborer at 100% contribution; the crew rows of both printouts come from this row.
		Transaction.Laborer laborer = new Transaction.Laborer();
		laborer.setTransactionId(workOrder.getId().intValue());
		laborer.setEmployeeId(110);
		laborer.setContribution(100);
		db.getTransactionLaborerManager().save(laborer);
		// The model is loaded first and then applied against every data point, which sets the
		// price from the values saved above.
		workOrder.setPricingModel(db.getPricingModelManager().get(81));
		workOrder.setPricingModel(db.getDataPointManager().getAll(), workOrder.getPricingModel());
		// The group ties the work order to the shift and saves both, so the shift screen lists it.
		TransactionGroup group = new TransactionGroup();
		group.setShiftSessionId(shift.getId().intValue());
		group.addTransaction(workOrder);
		group.saveGroup(db.getTransactionGroupManager(), db.getTransactionManager());
	}

	@Test
	public void printsTheReceiptTwiceAndTheJobSummaryOfAnOpenedWorkOrder() throws Exception
	{
		// Begun at 14:05, with a second laborer whose employee is not on the device.
		Database db = WSDMClientActivity.getDatabase();
		// Only hour and minute are set, so the date stays today and the job summary prints 02:05
		// PM.
		Calendar timeIn = Calendar.getInstance();
		timeIn.set(Calendar.HOUR_OF_DAY, 14);
		timeIn.set(Calendar.MINUTE, 5);
		workOrder.setTimeIn(timeIn.getTime());
		db.getTransactionManager().save(workOrder);
		// Employee 999 is not among the device's employees, so this laborer has no name to print.
		Transaction.Laborer unknown = new Transaction.Laborer();
		unknown.setTransactionId(workOrder.getId().intValue());
		unknown.setEmployeeId(999);
		db.getTransactionLaborerManager().save(unknown);

		// The printer is set up before printing so that its text() later returns what was sent.
		BluetoothPrinter printer = new BluetoothPrinter();
		ShiftNavigationActivity activity = openShift();
		// Opening the first work order and then its group's button leads to the screen that the
		// print menu works on.
		shadowOf((ListView)activity.findViewById(R.id.work_order_list)).performItemClick(0);
		idle();
		ListView groupList = (ListView)activity.findViewById(R.id.work_order_transaction_list);
		groupList.getChildAt(0).findViewById(R.id.transaction_group_list_button).performClick();
		idle();
		// Pricing another work order leaves this one's work code.
		Transaction other = new Transaction();
		other.setService(db.getServiceManager().get(1));
		other.setJob(db.getJobManager().get(21));
		db.getTransactionManager().save(other);
		other.setPricingModel(db.getDataPointManager().getAll(), db.getPricingModelManager().get(81));
		shadowOf(activity).clickMenuItem(R.id.main_menu_print);
		// Receipt, duplicate receipt and job summary are all checked, so one print sends three
		// documents.
		for (int id : new int[] { R.id.print_shift_dialog_receipt, R.id.print_shift_dialog_receipt_duplicate, R.id.print_shift_dialog_summary })
		{
			((CheckBox)ShadowDialog.getLatestDialog().findViewById(id)).setChecked(true);
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.print_shift_dialog_print).performClick();
		idle();
		// Printing asks for the supervisor's signature first, and saving it continues the print.
		assertEquals("Print Receipt Supervisor Signature", ((TextView)activity.findViewById(R.id.signatureinfo)).getText().toString());
		activity.findViewById(R.id.btnSignatureSave).performClick();
		// A single idle is not relied on here; the looper runs until currentActiveFragment equals
		// 13.
		TestSupport.idleUntil(() -> ShiftActivity.currentActiveFragment == 13);

		// Receipt and duplicate, then the job summary; the long trailer number is cut to the 32-column paper.
		String printed = printer.text();
		// Splitting with limit -1 keeps trailing parts, so n occurrences give n + 1 parts; two
		// receipts give a count of 2.
		assertEquals(2, printed.split("Thank You", -1).length - 1);
		for (String row : new String[] { BluetoothPrinter.row("Carrier:", "UPS"), BluetoothPrinter.row("PO #:", "PO-4711"),
				"Trailer #: TR-881-REFRIGERATED-.", BluetoothPrinter.row("Truck #:", "TK-12"),
				BluetoothPrinter.row("No. Cases:", "350"), BluetoothPrinter.row("No. Items:", "350"),
				BluetoothPrinter.row("Door #:", "3"), BluetoothPrinter.row("Service:", "Unload"),
				BluetoothPrinter.row("Payment Method:", "Cash"), BluetoothPrinter.row("Total:", "$42.50"),
				BluetoothPrinter.row("Federal ID#:", "12-3456789"), BluetoothPrinter.row("Transaction ID:", workOrder.getId().toString()),
				"         Summary Report         ", BluetoothPrinter.row("    Ann Lee", "100%"), BluetoothPrinter.row("  Work Codes:", "A"),
				BluetoothPrinter.row("  Charge:", "$42.50"), BluetoothPrinter.row("      Time In:", "02:05 PM") })
		{
			// Each expected row must be followed by a newline, so it has to be a whole printed
			// line and not the start of a longer one.
			assertTrue(row + " in\n" + printed, printed.contains(row + "\n"));
		}
		// The unknown laborer gets no name row, not Ann's last row again.
		assertFalse(printed, printed.contains(BluetoothPrinter.row("    Time In:", "02:05 PM")));
		List<Transaction.Receipt> receipts = db.getTransactionReceiptManager().getAll();
		// Printing the receipt twice still saves one receipt row, and its price 425000 equals
		// $42.50 at four decimal places.
		assertEquals(1, receipts.size());
		assertEquals(425000, receipts.get(0).getPrice());
		assertEquals(425000, db.getTransactionSummaryManager().getAll().get(0).getPrice());
	}

	@Test
	public void printsTheShiftSummaryFromTheWorkOrderList() throws Exception
	{
		// Per-unit Sorting time: Ann 08:00-10:15, Ben 09:00-09:45 and 13:00-14:00.
		long hour = DateUtils.MILLIS_IN_ONE_HOUR;
		// Times are durations from the epoch, and only their differences are printed: Ann 8:00 to
		// 41/4 h = 10:15 is 2.25 hrs, Ben 9:00 to 39/4 h = 9:45 (0.75) plus 13:00 to 14:00 (1.00)
		// is 1.75 hrs.
		addServiceTime(110, 8 * hour, 41 * hour / 4);
		addServiceTime(111, 9 * hour, 39 * hour / 4, 13 * hour, 14 * hour);
		BluetoothPrinter printer = new BluetoothPrinter();
		ShiftNavigationActivity activity = openShift();
		shadowOf(activity).clickMenuItem(R.id.main_menu_print);
		// Choosing the shift summary text and OK prints it, and the dialog closes when printing is
		// done.
		ShadowDialog.getLatestDialog().findViewById(R.id.print_summary_dialog_shift_text).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.print_summary_dialog_ok).performClick();
		TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		String printed = printer.text();
		for (String row : new String[] { BluetoothPrinter.row("Center:", "Riverside DC"), BluetoothPrinter.row("Supervisor:", "John Smith"),
				BluetoothPrinter.row("Dock:", "Dock A"), BluetoothPrinter.row("Shift:", "Day"), BluetoothPrinter.row("Total Services:", "1"),
				BluetoothPrinter.row("Service:", "Unload"), BluetoothPrinter.row("Carrier:", "UPS"), BluetoothPrinter.row("PO #:", "PO-4711"),
				BluetoothPrinter.row("Door #:", "3"), BluetoothPrinter.row("Price:", "$42.50"), BluetoothPrinter.row("Crew:", "Ann Lee 100%"),
				BluetoothPrinter.row("Grand Total:", "$42.50"), BluetoothPrinter.row("Job:", "Sort and stack"),
				BluetoothPrinter.row(" ", "Ann Lee @DEF.WAGE 2.25hrs"), BluetoothPrinter.row(" ", "Ben Khan Jr @DEF.WAGE 1.75hrs") })
		{
			assertTrue(row + " in\n" + printed, printed.contains(row + "\n"));
		}
	}

	@Test
	public void tellsWhenNoPrinterIsSelectedOrThePrinterCannotBeReached() throws Exception
	{
		ShiftNavigationActivity activity = openShift();
		shadowOf(activity).clickMenuItem(R.id.main_menu_print);
		// With no default printer chosen, the print menu only shows this alert.
		assertEquals("No Printer Selected\nSelect your default printer.", alert());
		ShadowDialog.getLatestDialog().dismiss();

		BluetoothPrinter printer = new BluetoothPrinter();
		// A closed socket cannot connect, as when the printer is off.
		printer.socket.close();
		// After the printer is set up the print dialog opens, but its connection fails, so the
		// Bluetooth alert shows and nothing is printed.
		shadowOf(activity).clickMenuItem(R.id.main_menu_print);
		ShadowDialog.getLatestDialog().findViewById(R.id.print_summary_dialog_ok).performClick();
		TestSupport.idleUntil(() -> alert().startsWith("Bluetooth Error"));
		assertEquals("Bluetooth Error\nMake sure the printer is on and within range.", alert());
		assertEquals("", printer.text());
	}

	/** A per-unit Sorting row of the shift for the employee, with periods from the pairs of times. */
	private void addServiceTime(int employeeId, long... times)
	{
		Database db = WSDMClientActivity.getDatabase();
		DistributionCenter.Service centerService = new DistributionCenter.Service();
		centerService.setShiftSessionId(shift.getId().intValue());
		centerService.setEmployeeId(employeeId);
		// Service 2 and job 24 are what the shift summary prints as the per-unit Job row.
		centerService.setServiceId(2);
		centerService.setJobId(24);
		db.getDistributionCenterServiceManager().save(centerService);
		for (int i = 0; i < times.length; i += 2)
		{
			DistributionCenter.ServiceTimePeriod period = new DistributionCenter.ServiceTimePeriod();
			period.setDistributionCenterServiceId(centerService.getId().intValue());
			period.setTimeIn(new Date(times[i]));
			period.setTimeOut(new Date(times[i + 1]));
			db.getDistributionCenterServiceTimePeriodManager().save(period);
		}
	}

	/** Title and message of the latest dialog. */
	private static String alert()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView title = (TextView)dialog.findViewById(R.id.alertTitle);
		TextView message = (TextView)dialog.findViewById(android.R.id.message);
		// A dialog without a title or message view gives an empty string for that part, so the
		// result always contains the newline.
		return (title == null ? "" : title.getText()) + "\n" + (message == null ? "" : message.getText());
	}

	private ShiftNavigationActivity openShift()
	{
		// The shift screen finds the shift by the "shiftId" extra.
		Intent intent = new Intent(TestSupport.context(), ShiftNavigationActivity.class).putExtra("shiftId", shift.getId());
		ShiftNavigationActivity activity = Robolectric.buildActivity(ShiftNavigationActivity.class, intent).setup().get();
		// The idle lets the screen finish loading its lists before a test clicks in them.
		idle();
		return activity;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
