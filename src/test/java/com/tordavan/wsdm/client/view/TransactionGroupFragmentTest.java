package com.tordavan.wsdm.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.TestSupport;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.WorkOrderFragmentController;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.PricingModel;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.persist.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TransactionGroupFragmentTest
{
	private OpenShift shift;
	private Database db;

	@Before
	public void setUp() throws Exception
	{
		shift = new OpenShift();
		db = WSDMClientActivity.getDatabase();
	}

	@After
	public void tearDown()
	{
		shift.close();
	}

	private AlertDialog dialog(String title)
	{
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView)dialog.findViewById(R.id.alertTitle)).getText().toString());
		return dialog;
	}

	/**
	 * Takes today's two scheduled work orders (PO-4711 with times in and out, PO-4712 with time in only) into one
	 * group from the schedule screen, lets the first be paid by check with its check company, as its pricing tab
	 * does, and opens the shift again at the work-order list, as continuing the shift does.
	 */
	private void openGroupOfTodaysSchedule() throws Exception
	{
		shift.list(R.id.left_drawer).performItemClick(null, 3, 3);
		ShadowLooper.idleMainLooper();
		TestSupport.idleUntil(() -> shift.list(R.id.schedule_list).getAdapter().getCount() == 2);
		shift.list(R.id.schedule_list).performItemClick(null, 0, 0);
		shift.list(R.id.schedule_list).performItemClick(null, 1, 1);
		shift.click(R.id.schedule_list_combinenew);
		shift.click(R.id.transaction_group_done);
		Transaction first = db.getTransactionManager().get(900001L);
		first.setPaymentType(Service.PaymentType.Check);
		db.getTransactionManager().save(first);
		Transaction.PaymentDataPoint checkCompany = new Transaction.PaymentDataPoint();
		checkCompany.setTransactionId(900001);
		checkCompany.setDataPointId(109);
		checkCompany.setDataPointOptionId(511);    // Comdata
		db.getTransactionPaymentDataPointManager().save(checkCompany);
		shift.reopen();

		ListView workOrders = shift.list(R.id.work_order_list);
		assertEquals(2, workOrders.getAdapter().getCount());
		assertEquals(900002L, ((Transaction)workOrders.getAdapter().getItem(1)).getId().longValue());
		workOrders.performItemClick(null, 1, 1);    // PO-4712, not the group's first work order
		ShadowLooper.idleMainLooper();
		assertEquals(2, shift.list(R.id.work_order_transaction_list).getAdapter().getCount());
	}

	@Test
	public void groupPricingSharesPaymentAndTimesSoTheGroupCanBeMarkedComplete() throws Exception
	{
		openGroupOfTodaysSchedule();
		shift.click(R.id.transaction_group_mark_complete_button);
		assertEquals("Unload - PO-4712 - FedEx: A payment type must be selected.",
				((TextView)dialog("Cannot Complete").findViewById(android.R.id.message)).getText().toString());
		dialog("Cannot Complete").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		shift.click(R.id.transaction_group_chkPricing);
		shift.click(R.id.transaction_group_mark_complete_button);
		dialog("Verify").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Transaction second = db.getTransactionManager().get(900002L);
		assertTrue(second.isComplete() && second.getTransactionGroup().isComplete() && second.getTransactionGroup().isGroupPricing());
		assertEquals(Service.PaymentType.Check, second.getPaymentType());
		assertEquals(db.getTransactionManager().get(900001L).getTimeOut(), second.getTimeOut());
		assertEquals(2, shift.list(R.id.work_order_list).getAdapter().getCount());

		// Opened again, the completed group keeps its single-service payout and price options hidden.
		shift.list(R.id.work_order_list).performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, shift.activity.findViewById(R.id.transaction_group_payoutassingleservice).getVisibility());
		assertEquals(View.GONE, shift.activity.findViewById(R.id.transaction_group_priceassingleservice).getVisibility());
	}

	@Test
	public void addsAServiceToTheGroup() throws Exception
	{
		// Sorting made a second work-order service, added after an Unload work order of the group was opened.
		Service sorting = db.getServiceManager().get(2);
		sorting.setType(Service.Type.Transactional);
		db.getServiceManager().save(sorting);
		openGroupOfTodaysSchedule();
		shift.list(R.id.work_order_transaction_list).getChildAt(0).findViewById(R.id.transaction_group_list_button).performClick();
		ShadowLooper.idleMainLooper();
		shift.list(R.id.left_drawer).performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		shift.list(R.id.work_order_list).performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		Spinner services = (Spinner)shift.activity.findViewById(R.id.transaction_group_services_spinner);
		services.setSelection(2);    // below the blank option and Unload: Sorting
		ShadowLooper.idleMainLooper();
		shift.click(R.id.transaction_group_add_button);
		TestSupport.idleUntil(() -> shift.activity.findViewById(R.id.work_order_shipment_next) != null);

		Transaction added = WorkOrderFragmentController.getInstance().openTransaction;
		assertEquals("Sorting", added.getService().getName());
		assertEquals("Sort and stack", added.getJob().getName());
		assertEquals(db.getTransactionManager().get(900001L).getTransactionGroupId(), added.getTransactionGroupId());
	}

	@Test
	public void aCompanyPricingModelIsDroppedWhenNeitherTheCarrierNorTheShipperIsItsCompany() throws Exception
	{
		// The center also records the shipper: PO-4711 (carrier UPS) ships for Acme, and is priced with Estes' model.
		DataPoint shipper = new DataPoint();
		shipper.setId(110L);
		shipper.setCode(DataPoint.Code.Shipper);
		shipper.setName("Shipper");
		shipper.setDataType(DataPoint.DataType.String);
		shipper.setDisplayType(DataPoint.DisplayType.InsertablePreferredList);
		shipper.setValueTableId(110);
		db.getDataPointManager().save(shipper);
		Transaction.ServiceDataPoint acme = new Transaction.ServiceDataPoint();
		acme.setTransactionId(900001);
		acme.setDataPointId(110);
		acme.setDataPointOptionId(521);
		acme.setValue("Acme");
		db.getTransactionServiceDataPointManager().save(acme);
		PricingModel estes = db.getPricingModelManager().get(81);
		estes.setCompanyId(503);    // Estes
		db.getPricingModelManager().save(estes);
		Transaction first = db.getTransactionManager().get(900001L);
		first.setPricingModel(estes);
		db.getTransactionManager().save(first);
		shift.reopen();    // the schedule screen takes the work orders as stored
		openGroupOfTodaysSchedule();

		// Priced one by one, PO-4711 loses the model: neither its carrier nor its shipper is Estes.
		ListView rows = shift.list(R.id.work_order_transaction_list);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Unload - PO-4711 - UPS: Price not set", ((TextView)row.findViewById(R.id.transaction_group_list_name)).getText() + ": "
				+ ((TextView)row.findViewById(R.id.transaction_group_list_price)).getText());
	}
}
