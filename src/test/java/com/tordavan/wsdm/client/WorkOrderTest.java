/*
 * Robolectric tests of the shift navigation screen's work orders, run against the server that
 * TestSupport.WithServer sets up. One test seeds the database directly and checks which work
 * orders the list shows. Another creates a work order through the shipment, job, work and pricing
 * tabs and then reads every stored part back from Database. A third opens pricing for a service
 * whose only pricing model does not exist. Static helpers drive the UI: content and click idle the
 * main looper so that queued fragment changes and dialogs settle, answer checks and presses the
 * latest dialog, and field finds a control by its row label.
 */
package com.tordavan.wsdm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionException;
import com.tordavan.wsdm.client.model.TransactionGroup;
import com.tordavan.wsdm.client.model.TransactionJob;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.view.ScheduleListFragment;
import com.tordavan.wsdm.client.view.TransactionGroupFragment;
import com.tordavan.wsdm.client.view.WorkOrderEditor;
import com.tordavan.wsdm.client.view.WorkOrderPricingFragment;
import com.tordavan.wsdm.client.view.WorkOrderShipmentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The shift's work-order list and a work order created through its tabs, on the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderTest extends TestSupport.WithServer
{
	@Test
	public void listsOnlyThisShiftsWorkOrdersAndOffersTheSchedule() throws Exception
	{
		Intent shift = ShiftTestSupport.logInAndStartShift();
		Database db = WSDMClientActivity.getDatabase();
		// A closed session saved before the open one. Its work order must not reach the list.
		ShiftSession earlier = new ShiftSession();
		earlier.setStartDate(new Date());
		earlier.setIsOpen(false);
		// The session is saved first so that it has the id that addWorkOrder reads.
		db.getShiftSessionManager().save(earlier);
		addWorkOrder(earlier, 120000);
		// Charges are stored as whole numbers that display divided by 10000: 250000 is shown as
		// $25.00.
		addWorkOrder(db.getShiftSessionManager().getOpenShift(), 250000);
		// A work order whose service has since been removed.
		Transaction orphan = addWorkOrder(db.getShiftSessionManager().getOpenShift(), 50000);
		// Service id 999 matches no service.
		orphan.setServiceId(999);
		db.getTransactionManager().save(orphan);

		ShiftNavigationActivity activity = Robolectric.buildActivity(ShiftNavigationActivity.class, shift).setup().get();
		ListView list = (ListView)content(activity).getView().findViewById(R.id.work_order_list);
		// Two rows: the open shift's work orders. The closed session's work order is left out.
		assertEquals(2, list.getCount());
		// Row 0 is the 250000 work order. Its empty label shows as "-", so the row reads "Unload -
		// $25.00".
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Unload - $25.00", text(row, R.id.work_order_item_type) + " " + text(row, R.id.work_order_item_label1)
				+ " " + text(row, R.id.work_order_item_amount));
		// Row 1 is the orphan. Both of its labels show as "-".
		row = list.getAdapter().getView(1, null, list);
		assertEquals("- - $5.00", text(row, R.id.work_order_item_label1) + " " + text(row, R.id.work_order_item_label2)
				+ " " + text(row, R.id.work_order_item_amount));

		click(content(activity).getView().findViewById(R.id.work_order_add));
		// Yes on this question opens the schedule list instead of the service choice.
		answer("Would you like to select transaction form the list of scheduled transactions?", DialogInterface.BUTTON_POSITIVE);
		assertTrue(content(activity) instanceof ScheduleListFragment);

		// Back at the list, the work order without its service opens its group.
		((ListView)activity.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
		((ListView)content(activity).getView().findViewById(R.id.work_order_list)).performItemClick(null, 1, 1);
		// The orphan still opens its group, which holds exactly one transaction.
		assertTrue(content(activity) instanceof TransactionGroupFragment);
		assertEquals(1, ((ListView)content(activity).getView().findViewById(R.id.work_order_transaction_list)).getCount());
	}

	@Test
	public void createsAWorkOrderThroughItsTabs() throws Exception
	{
		final ShiftNavigationActivity activity = Robolectric.buildActivity(ShiftNavigationActivity.class, ShiftTestSupport.logInAndStartShift()).setup().get();
		click(content(activity).getView().findViewById(R.id.work_order_add));
		// No skips the schedule and leads to the service icons.
		answer("Would you like to select transaction form the list of scheduled transactions?", DialogInterface.BUTTON_NEGATIVE);
		((GridView)content(activity).getView().findViewById(R.id.work_order_service_icons)).performItemClick(null, 0, 0);
		// The shipment tab arrives only after further main-looper work, so the test idles until it
		// is the content.
		TestSupport.idleUntil(() -> content(activity) instanceof WorkOrderShipmentFragment);

		View shipment = content(activity).getView();
		((EditText)field(shipment, "*PO #:")).setText("PO-1");
		// The carrier is chosen from the suggestions, so it is stored with its option id.
		pick((AutoCompleteTextView)field(shipment, "Carrier:"), "UPS");
		((EditText)field(shipment, "Door #:")).setText("7");
		click(shipment.findViewById(R.id.work_order_shipment_next));

		((Spinner)content(activity).getView().findViewById(R.id.work_order_job_picker)).setSelection(1);
		View job = content(activity).getView();
		((EditText)field(job, "*Pallets:")).setText("12");
		((Switch)field(job, "Shrink wrap:")).setChecked(true);
		click(job.findViewById(R.id.work_order_job_next));

		View work = content(activity).getView();
		addLaborer(work, "Ann Lee");
		addLaborer(work, "Ben Khan Jr");
		ListView laborers = (ListView)work.findViewById(R.id.work_order_work_laborers);
		// Row 1 is Ben. The dialog title uses the full menu name, while the row shows "Ben Khan".
		click(laborers.getAdapter().getView(1, null, laborers).findViewById(R.id.list_item_work_order_work_laborer_edit));
		AlertDialog percent = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Ben Khan Jr Contribution", text(percent.getWindow().getDecorView(), R.id.alertTitle));
		// Cancel leaves the contributions as they were.
		click(percent.getButton(DialogInterface.BUTTON_NEGATIVE));
		// A third laborer, Ann set to 51: the others share the rest to a total of 100. Picking Ann again moves her
		// row, with her percent, to the end; picking Ben and Carla again restores the order. Removing Carla leaves
		// Ann and Ben at 50 each.
		addLaborer(work, "Carla Diaz");
		// With 51 taken by Ann, the remaining 49 are shown as 25 for Ben and 24 for Carla.
		setPercent(laborers, 0, 51);
		assertEquals("[Ann Lee 51%, Ben Khan 25%, Carla Diaz 24%]", laborerRows(laborers));
		// Menu entries for employees already on the list read with a trailing " *".
		addLaborer(work, "Ann Lee *");
		assertEquals("[Ben Khan 25%, Carla Diaz 24%, Ann Lee 51%]", laborerRows(laborers));
		addLaborer(work, "Ben Khan Jr *");
		addLaborer(work, "Carla Diaz *");
		((CheckBox)laborers.getAdapter().getView(2, null, laborers).findViewById(R.id.list_item_work_order_work_checkbox)).setChecked(true);
		click(work.findViewById(R.id.work_order_work_laborer_remove));
		assertEquals("[Ann Lee 50%, Ben Khan 50%]", laborerRows(laborers));
		// The work runs from 8:00 to 10:30.
		setTime(work, R.id.work_order_work_time_in_button, 8, 0);
		setTime(work, R.id.work_order_work_time_out_button, 10, 30);
		click(work.findViewById(R.id.work_order_work_next));

		// Palletized 40.00 + 12 pallets at 2.00 + the shrink wrap add-on 15.00.
		View pricing = content(activity).getView();
		EditText charge = (EditText)pricing.findViewById(R.id.work_order_pricing_charge_value);
		// 40.00 + 12 × 2.00 + 15.00 = 79.00.
		assertEquals("79.00", charge.getText().toString());
		((Spinner)pricing.findViewById(R.id.work_order_pricing_payment_spinner)).setSelection(2);
		click(pricing.findViewById(R.id.work_order_pricing_check_info));
		AlertDialog check = (AlertDialog)ShadowDialog.getLatestDialog();
		((Spinner)check.findViewById(R.id.check_info_company_spinner)).setSelection(1);
		((EditText)check.findViewById(R.id.check_info_check_nr)).setText("4711");
		click(check.getButton(DialogInterface.BUTTON_POSITIVE));
		// The override stores 850000 beside the computed charge of 790000. The reason dialog
		// supplies the override reason.
		charge.setText("85.00");
		click(pricing.findViewById(R.id.work_order_pricing_charge_override));
		AlertDialog reason = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)reason.findViewById(R.id.pricing_override_reason_dialog_edit)).setText("Extra pallets");
		click(reason.getButton(DialogInterface.BUTTON_POSITIVE));
		((EditText)pricing.findViewById(R.id.work_order_pricing_comments_value)).setText("Fragile");
		click(pricing.findViewById(R.id.work_order_pricing_add_damage_button));
		AlertDialog damage = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)damage.findViewById(R.id.new_transaction_exception_item_number)).setText("SKU-9");
		((NumberPicker)damage.findViewById(R.id.new_transaction_exception_item_count)).setValue(3);
		((Switch)damage.findViewById(R.id.new_transaction_exception_fault)).setChecked(true);
		click(damage.getButton(DialogInterface.BUTTON_POSITIVE));
		// Attaches one photo to the damage exception just added.
		takePhoto(activity, pricing);
		click(pricing.findViewById(R.id.work_order_pricing_done));
		// Complete is confirmed, and the print question is declined.
		answer("Do you wish to mark this transaction complete?", DialogInterface.BUTTON_POSITIVE);
		answer("Do you want to print a receipt and/or a job summary?", DialogInterface.BUTTON_NEGATIVE);

		ListView list = (ListView)content(activity).getView().findViewById(R.id.work_order_list);
		View row = list.getAdapter().getView(0, null, list);
		// The listed amount is the override, $85.00, not the computed charge.
		assertEquals("Unload PO-1 UPS $85.00", text(row, R.id.work_order_item_type) + " " + text(row, R.id.work_order_item_label1)
				+ " " + text(row, R.id.work_order_item_label2) + " " + text(row, R.id.work_order_item_amount));
		// The status marker is visible once the work order is marked complete.
		assertEquals(View.VISIBLE, row.findViewById(R.id.work_order_item_status).getVisibility());
		// Opened again, its pricing tab is read-only and shows the charge in dollars.
		list.performItemClick(null, 0, 0);
		ListView group = (ListView)content(activity).getView().findViewById(R.id.work_order_transaction_list);
		click(group.getAdapter().getView(0, null, group).findViewById(R.id.transaction_group_list_button));
		((TabLayout)activity.findViewById(R.id.work_order_wizard_tabs)).getTabAt(4).select();
		ListView readOnly = (ListView)content(activity).getView().findViewById(R.id.work_order_immutable_list);
		// Row 3 of the read-only pricing list shows the computed charge, 79.00, not the override.
		ViewGroup chargeRow = (ViewGroup)readOnly.getAdapter().getView(3, null, readOnly);
		assertEquals("Charge: 79.00", ((TextView)chargeRow.getChildAt(0)).getText() + " " + ((TextView)chargeRow.getChildAt(1)).getText());

		Database db = WSDMClientActivity.getDatabase();
		List<Transaction> saved = db.getTransactionManager().getTransactions(activity.getShift());
		// Only one transaction exists, so the reopening and editing above created no second one.
		assertEquals(1, saved.size());
		Transaction transaction = saved.get(0);
		// 790000 and 850000 are 79.00 and 85.00 in stored units.
		assertEquals(Arrays.asList(1, 22, 81, 790000, 850000), Arrays.asList(transaction.getServiceId(), transaction.getJobId(),
				transaction.getPricingModelId(), transaction.getCharge(), transaction.getOverrideCharge()));
		assertEquals(Arrays.asList("Extra pallets", "Fragile", Service.PaymentType.Check, true), Arrays.asList(transaction.getOverrideReason(),
				transaction.getComments(), transaction.getPaymentType(), transaction.isComplete()));
		// Each entry reads id=value/option id. Typed values carry option 0, while the carrier
		// picked from suggestions carries its option id.
		assertEquals("[102=PO-1/0, 19=UPS/501, 101=7/0]", values(db.getTransactionServiceDataPointManager().getDataPoints(transaction)));
		assertEquals("[106=12/0]", values(db.getTransactionJobDataPointManager().getDataPoints(transaction)));
		// The check company was picked from its spinner and carries an option id; the typed check
		// number carries 0.
		assertEquals("[109=Comdata/511, 100000=4711/0]", values(db.getTransactionPaymentDataPointManager().getDataPoints(transaction)));
		List<String> rows = new ArrayList<>();
		for (TransactionJob txJob : db.getTransactionJobPersister().getByTransactionID(transaction.getId()))
		{
			rows.add("job " + txJob.getJobId());
		}
		for (Transaction.Laborer laborer : db.getTransactionLaborerManager().getLaborers(transaction))
		{
			rows.add(laborer.getEmployeeId() + "=" + laborer.getContribution() + "%");
		}
		// Two job rows are stored, 22 and 23, and the two laborers are stored by employee id at
		// 50% each.
		assertEquals("[job 22, job 23, 110=50%, 111=50%]", rows.toString());
		TransactionException exception = db.getTransactionExceptionManager().getExceptions(transaction).get(0);
		assertEquals(Arrays.asList(TransactionException.Type.Damage, "SKU-9", 3, true, 1), Arrays.asList(exception.getType(), exception.getItem(),
				exception.getItemCount(), exception.isFaultOfCarrier(), exception.getPhotos().size()));
		// The photo is stored with a path to a file that exists on disk.
		assertTrue(new File(exception.getPhotos().get(0).getFilePath()).exists());

		// Recreated (as on rotation) on the service choice and on each of the work order's later tabs, the shift screen comes back.
		ActivityController<ShiftNavigationActivity> controller = Robolectric.buildActivity(ShiftNavigationActivity.class, activity.getIntent()).setup();
		click(content(controller.get()).getView().findViewById(R.id.work_order_add));
		answer("Would you like to select transaction form the list of scheduled transactions?", DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(content(controller.get()).getView().findViewById(R.id.work_order_service_icons));
		controller.recreate();
		// Tabs 1 to 4 follow the shipment tab. The work order is reopened before each tab is
		// selected, and the screen is recreated on it.
		for (int tab : new int[] { 1, 2, 3, 4 })
		{
			((ListView)content(controller.get()).getView().findViewById(R.id.work_order_list)).performItemClick(null, 0, 0);
			group = (ListView)content(controller.get()).getView().findViewById(R.id.work_order_transaction_list);
			click(group.getAdapter().getView(0, null, group).findViewById(R.id.transaction_group_list_button));
			((TabLayout)controller.get().findViewById(R.id.work_order_wizard_tabs)).getTabAt(tab).select();
			assertTrue(content(controller.get()) instanceof WorkOrderEditor);
			controller.recreate();
		}
		// Runs whatever the last recreate left queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensPricingForAServiceWithoutPricingModel() throws Exception
	{
		Intent shift = ShiftTestSupport.logInAndStartShift();
		// Service 1 is mapped to model 999 only.
		WSDMClientActivity.getDatabase().getServicePricingModelMappingManager().map(1, Arrays.asList(999));    // no such model
		final ShiftNavigationActivity activity = Robolectric.buildActivity(ShiftNavigationActivity.class, shift).setup().get();
		click(content(activity).getView().findViewById(R.id.work_order_add));
		answer("Would you like to select transaction form the list of scheduled transactions?", DialogInterface.BUTTON_NEGATIVE);
		((GridView)content(activity).getView().findViewById(R.id.work_order_service_icons)).performItemClick(null, 0, 0);
		TestSupport.idleUntil(() -> content(activity) instanceof WorkOrderShipmentFragment);
		((TabLayout)activity.findViewById(R.id.work_order_wizard_tabs)).getTabAt(4).select();
		assertTrue(content(activity) instanceof WorkOrderPricingFragment);
		// The pricing tab still opens, and its model spinner holds exactly one entry.
		assertEquals(1, ((Spinner)content(activity).getView().findViewById(R.id.work_order_pricing_model_spinner)).getCount());
	}

	/** A finished, unpriced-by-model Unload work order in a new group of the session. */
	private static Transaction addWorkOrder(ShiftSession session, int charge)
	{
		Database db = WSDMClientActivity.getDatabase();
		TransactionGroup group = new TransactionGroup();
		// The session must already be saved, because its boxed id is unboxed here.
		group.setShiftSessionId(session.getId().intValue());
		db.getTransactionGroupManager().save(group);
		Transaction transaction = new Transaction();
		transaction.setService(db.getServiceManager().get(1));
		transaction.setTransactionGroupId(group.getId().intValue());
		transaction.setInternalStatus(2);
		transaction.setCharge(charge);
		db.getTransactionManager().save(transaction);
		return transaction;
	}

	/**
	 * Idles first, so that queued fragment transactions are committed before the content frame is
	 * read.
	 */
	static Fragment content(ShiftNavigationActivity activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.shift_navigation_content);
	}

	static void click(View view)
	{
		// Idles after the click, so that any dialog or fragment change it queued has happened
		// before the caller looks.
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View root, int id)
	{
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	/** Checks the latest dialog's message and presses one of its buttons. */
	static void answer(String message, int button)
	{
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// The message is read from the standard android.R.id.message view in the dialog's window.
		assertEquals(message, text(dialog.getWindow().getDecorView(), android.R.id.message));
		click(dialog.getButton(button));
	}

	/**
	 * Formats each data point as id=value/option id, in list order.
	 */
	private static String values(List<? extends Transaction.DataPoint> dataPoints)
	{
		List<String> result = new ArrayList<>();
		for (Transaction.DataPoint dataPoint : dataPoints)
		{
			result.add(dataPoint.getDataPointId() + "=" + dataPoint.getValue() + "/" + dataPoint.getDataPointOptionId());
		}
		return result.toString();
	}

	/** The control of the data point row whose label reads label. */
	private static View field(View view, String label)
	{
		// A row matches when it is a ViewGroup with exactly two children: a TextView with the
		// exact label text, then a ViewGroup whose first child is returned. The search is depth
		// first, the first match wins, and the result is null when nothing matches.
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			if (group.getChildCount() == 2 && group.getChildAt(0) instanceof TextView && group.getChildAt(1) instanceof ViewGroup
					&& label.equals(((TextView)group.getChildAt(0)).getText().toString()))
			{
				return ((ViewGroup)group.getChildAt(1)).getChildAt(0);
			}
			for (int i = 0; i < group.getChildCount(); i++)
			{
				View found = field(group.getChildAt(i), label);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/** Types the value and taps its suggestion. */
	private static void pick(AutoCompleteTextView view, String value)
	{
		view.setText(value);
		// Idles so that the adapter's filtering for the typed text has run before the suggestions
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		// A detached ListView over the view's own adapter is only a way to read the suggestion
		// items and to pass a parent to the listener.
		ListView suggestions = new ListView(view.getContext());
		suggestions.setAdapter(view.getAdapter());
		for (int i = 0; i < suggestions.getCount(); i++)
		{
			if (value.equals(suggestions.getItemAtPosition(i).toString()))
			{
				// The item-click listener is called directly for every exact match, not only the
				// first; with no match nothing is picked.
				view.getOnItemClickListener().onItemClick(suggestions, null, i, i);
			}
		}
	}

	/** Add, then the employee's entry in the context menu. */
	private static void addLaborer(View work, String name)
	{
		click(work.findViewById(R.id.work_order_work_laborer_add));
		// The laborer menu is a framework AlertDialog, unlike the support AlertDialog casts
		// elsewhere.
		ListView menu = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++)
		{
			if (name.equals(menu.getItemAtPosition(i).toString()))
			{
				// Clicks every entry whose text equals the name; an unknown name clicks nothing.
				menu.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The laborer row's percent dialog, set to percent, Done. */
	private static void setPercent(ListView laborers, int row, int percent)
	{
		click(laborers.getAdapter().getView(row, null, laborers).findViewById(R.id.list_item_work_order_work_laborer_edit));
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		((NumberPicker)((ViewGroup)dialog.findViewById(R.id.custom)).getChildAt(0)).setValue(percent);
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Each laborer row's name and percent. */
	private static String laborerRows(ListView laborers)
	{
		List<String> rows = new ArrayList<>();
		// Reads the rows through the adapter, so rows that are not on screen are included too.
		for (int i = 0; i < laborers.getAdapter().getCount(); i++)
		{
			View row = laborers.getAdapter().getView(i, null, laborers);
			rows.add(text(row, R.id.list_item_work_order_work_laborer_name) + " " + text(row, R.id.list_item_work_order_work_laborer_percent));
		}
		return rows.toString();
	}

	private static void setTime(View root, int button, int hour, int minute)
	{
		click(root.findViewById(button));
		TimePickerDialog dialog = (TimePickerDialog)ShadowDialog.getLatestDialog();
		// Sets the time on the dialog before pressing its positive button.
		dialog.updateTime(hour, minute);
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** The damage row's Photos, Add Photo with a camera app that returns OK but writes nothing, again with one writing the picture, Done. */
	private static void takePhoto(ShiftNavigationActivity activity, View pricing) throws Exception
	{
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		// Registers a handler for ACTION_IMAGE_CAPTURE, so the package manager can resolve the
		// camera intent the photos dialog sends.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		click(pricing.findViewById(R.id.list_item_work_order_pricing_exception_photos));
		// The photos dialog appears only after more main-looper work, so the test waits until its
		// add button is present.
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.photos_dialog_add_button) != null);
		Dialog photos = ShadowDialog.getLatestDialog();
		click(photos.findViewById(R.id.photos_dialog_add_button));
		// The first capture returns OK without writing any file.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// Waits until the latest dialog is no longer showing before the second attempt.
		TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		click(photos.findViewById(R.id.photos_dialog_add_button));
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The picture is written under the last path segment of the output Uri, inside the app's
		// external Pictures folder.
		try (OutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment())))
		{
			// A 40 by 40 bitmap written as a JPEG at quality 90.
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		final GridView grid = (GridView)photos.findViewById(R.id.photos_dialog_photo_grid);
		// Only the second capture produced a photo, so the grid settles at exactly one.
		TestSupport.idleUntil(() -> grid.getCount() == 1);
		click(photos.findViewById(R.id.photos_dialog_done_button));
	}
}
