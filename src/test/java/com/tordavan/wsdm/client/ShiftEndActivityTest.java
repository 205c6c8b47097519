/*
 * Robolectric tests of ending a shift. Each test logs in against a short-lived test server, starts
 * a shift, and works on that session through the shared database. Ending requires a complete
 * timesheet, a start within the last 24 hours, a drawn signature and, when the center asks for it,
 * a completed satisfaction survey. A successful end closes the session, stores the signature,
 * marks a sync as needed, returns to shift start and writes a JSON file of the shift's tables to
 * external storage. Private helpers build the end screen for the current session, draw a stroke on
 * the signature pad, and read tables back from that file.
 */
package com.tordavan.wsdm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.SatisfactionSurvey;
import com.tordavan.wsdm.client.model.SatisfactionSurveyAnswer;
import com.tordavan.wsdm.client.model.SatisfactionSurveyResponse;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionGroup;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShiftEndActivityTest
{
	/**
	 * Shared database, taken once setUp has logged in.
	 */
	private Database db;
	/**
	 * Intent that starting the shift sent to the loading screen; it carries the "shiftId" extra.
	 */
	private Intent loading;
	/**
	 * Session under test; tests change and save it, then rebuild the end screen so it reads the
	 * new state.
	 */
	private ShiftSession session;

	@Before
	public void setUp() throws Exception
	{
		// The server is only needed while logging in, and try-with-resources closes it before the
		// shift starts.
		try (TestSupport.Server server = new TestSupport.Server())
		{
			ShiftTestSupport.logIn(server);
		}
		loading = ShiftTestSupport.startShift();
		db = WSDMClientActivity.getDatabase();
		// The session is loaded back by the id that the shift start put on the loading intent.
		session = db.getShiftSessionManager().get((Long)loading.getSerializableExtra("shiftId"));
	}

	@Test
	public void endsTheShiftWithASignatureAndWritesItsFileForUpload() throws Exception
	{
		// Builds one incomplete work order in a group of this shift, a completed timesheet and a
		// per-unit service with one time period, so that every table checked in the file has a
		// row.
		TransactionGroup group = new TransactionGroup();
		group.setShiftSessionId(session.getId().intValue());
		db.getTransactionGroupManager().save(group);
		Transaction workOrder = new Transaction();
		workOrder.setTransactionGroupId(group.getId().intValue());
		workOrder.setServiceId(1);
		workOrder.setJobId(21);
		workOrder.setCharge(250000);
		db.getTransactionManager().save(workOrder);
		session.setTimesheetComplete(true);
		db.getShiftSessionManager().save(session);
		DistributionCenter.Service perUnit = new DistributionCenter.Service();
		perUnit.setShiftSessionId(session.getId().intValue());
		perUnit.setEmployeeId(7);
		db.getDistributionCenterServiceManager().save(perUnit);
		DistributionCenter.ServiceTimePeriod period = new DistributionCenter.ServiceTimePeriod();
		period.setDistributionCenterServiceId(perUnit.getId().intValue());
		period.setTimeIn(new Date());
		period.setTimeOut(new Date());
		db.getDistributionCenterServiceTimePeriodManager().save(period);

		// The shift screen is built from the intent that loading would start, and the idle lets it
		// finish setting up its menu.
		ShiftNavigationActivity shiftScreen = Robolectric.buildActivity(ShiftNavigationActivity.class,
				ShiftTestSupport.follow(LoadingActivity.class, loading)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The end-shift menu item stays hidden while the shift's only work order is incomplete.
		assertFalse(shiftScreen.endshiftitem.isVisible());
		// Once the work order is saved as complete and the menu is invalidated and redrawn, the
		// item shows.
		workOrder.setComplete(true);
		db.getTransactionManager().save(workOrder);
		shiftScreen.supportInvalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shiftScreen.endshiftitem.isVisible());
		shadowOf(shiftScreen).clickMenuItem(R.id.main_menu_end_shift);
		ShiftEndActivity end = Robolectric.buildActivity(ShiftEndActivity.class,
				shadowOf(shiftScreen).getNextStartedActivity()).setup().get();
		// A stroke must be drawn before ending, or the end is refused, as the second half of this
		// test shows.
		sign(end.findViewById(R.id.eos_signature_view));
		((EditText)end.findViewById(R.id.shiftend_value_deposit_comments)).setText("Cash in safe");
		end.endShift(null);

		Intent next = shadowOf(end).getNextStartedActivity();
		assertEquals(ShiftStartActivity.class.getName(), next.getComponent().getClassName());
		ShiftSession ended = db.getShiftSessionManager().get(session.getId());
		assertFalse(ended.isOpen());
		// The stored signature keeps the pad width that this test's layout gives it.
		assertEquals(152, db.getSignatureManager().get(ended.getSignatureId()).getWidth());
		assertTrue(end.getCache().isSyncNeeded());

		// The file name is the calculated shift id plus the JSON extension, and the list below
		// looks only at files with that extension.
		String name = Utils.getCalculatedShiftIdValue(ended) + "." + Utils.JSON;
		assertTrue(Utils.getFilenamesInExternalStorage(end, Utils.JSON).contains(name));
		// Each table is checked through its first added row, so each table needs at least one row
		// in the file.
		JSONArray tables = shiftFileTables(ended);
		JSONObject shiftRow = row(tables, "ShiftSession");
		assertEquals(session.getId().longValue(), shiftRow.getLong("ShiftSessionID"));
		assertTrue(shiftRow.getBoolean("Completed"));
		assertEquals(ended.getSignatureId(), row(tables, "Signature").getInt("SignatureID"));
		assertTrue(row(tables, "Signature").getBoolean("Signed"));
		assertEquals(21, row(tables, "TxInfo").getInt("JobID"));
		assertEquals("Cash in safe", row(tables, "Comments").getString("Comment"));
		assertEquals(7, row(tables, "CenterService").getInt("EmployeeID"));
		assertEquals(perUnit.getId().intValue(), row(tables, "CenterServiceTimePeriod").getInt("CenterServiceID"));

		// A later shift: its deposit note is its own, and the ended shift's note stays out of its file.
		session = db.getShiftSessionManager().get((Long)ShiftTestSupport.startShift().getSerializableExtra("shiftId"));
		session.setTimesheetComplete(true);
		db.getShiftSessionManager().save(session);
		// A new end screen is needed so it reads the second session and starts with an empty pad.
		end = endScreen();
		((EditText)end.findViewById(R.id.shiftend_value_deposit_comments)).setText("Cash to bank");
		end.endShift(null);
		// Nothing is drawn on the pad yet, so the shift stays open.
		assertEquals("The shift must be signed to continue.", TestSupport.latestMessage());
		assertTrue(db.getShiftSessionManager().get(session.getId()).isOpen());
		sign(end.findViewById(R.id.eos_signature_view));
		end.endShift(null);
		// The comment row carries the second session's id and note, not the first shift's "Cash in
		// safe".
		JSONObject comment = row(shiftFileTables(db.getShiftSessionManager().get(session.getId())), "Comments");
		assertEquals(session.getId().longValue(), comment.getLong("ShiftSessionID"));
		assertEquals("Cash to bank", comment.getString("Comment"));
	}

	@Test
	public void refusesTooLongShiftsAndUnfinishedTimecards() throws Exception
	{
		// An end before the start is refused too.
		session.setStartDate(new Date(System.currentTimeMillis() + DateUtils.MILLIS_IN_ONE_HOUR));
		session.setTimesheetComplete(true);
		db.getShiftSessionManager().save(session);
		ShiftEndActivity end = endScreen();
		end.endShift(null);
		assertEquals("Shifts must start and end within 24 hours.", TestSupport.latestMessage());
		assertTrue(db.getShiftSessionManager().get(session.getId()).isOpen());

		// 25 hours before now is one hour over the limit, so the same message shows.
		session.setStartDate(new Date(System.currentTimeMillis() - 25L * DateUtils.MILLIS_IN_ONE_HOUR));
		db.getShiftSessionManager().save(session);
		end = endScreen();
		end.endShift(null);
		assertEquals("Shifts must start and end within 24 hours.", TestSupport.latestMessage());

		// With the start now valid, only the unfinished timesheet blocks the end, no activity is
		// started and the session stays open.
		session.setStartDate(new Date());
		session.setTimesheetComplete(false);
		db.getShiftSessionManager().save(session);
		end = endScreen();
		end.endShift(null);
		assertEquals("The timecard has not been finalized", TestSupport.latestMessage());
		assertNull(shadowOf(end).getNextStartedActivity());
		assertTrue(db.getShiftSessionManager().get(session.getId()).isOpen());
	}

	@Test
	public void savesTheRequiredSurveyThenEndsTheShift() throws Exception
	{
		// With the survey required, ending is refused until the survey result has come back.
		requireTheSurveyWithTheTimesheetComplete();
		// A third, multiple-choice question after the text one.
		SatisfactionSurvey onTime = new SatisfactionSurvey();
		onTime.setQuestionId(3);
		onTime.setIsMultipleChoice(true);
		onTime.setQuestionText("On time?");
		db.getSatisfactionSurveyManager().save(onTime);
		SatisfactionSurveyAnswer yes = new SatisfactionSurveyAnswer();
		yes.setQuestionId(3);
		yes.setAnswer("Yes");
		db.getSatisfactionSurveyAnswerManager().save(yes);
		// The end screen is built after the third question is saved, so the survey it opens has
		// three pages.
		ShiftEndActivity end = endScreen();
		end.endShift(null);
		// Ending before the survey is taken shows the survey message first.
		assertEquals("The satisfaction survey must be completed to continue.", TestSupport.latestMessage());

		View surveyButton = end.findViewById(R.id.btn_satisfaction_survey);
		assertEquals(View.VISIBLE, surveyButton.getVisibility());
		surveyButton.performClick();
		// The survey is started for a result, and that result is what unblocks the end below.
		Intent surveyIntent = shadowOf(end).getNextStartedActivityForResult().intent;
		SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, surveyIntent).setup().get();
		((RadioGroup)survey.findViewById(R.id.survey_group)).check(1002);
		survey.findViewById(R.id.btnNext).performClick();
		((EditText)survey.findViewById(R.id.survey_answer_text)).setText("Great crew");
		// The third page reuses the same radio group, and it gets a different id so that
		// overwriting page 1 would show up.
		survey.findViewById(R.id.btnNext).performClick();
		((RadioGroup)survey.findViewById(R.id.survey_group)).check(1001);
		// Paging back shows page 1's answer and keeps each page's answer its own.
		survey.findViewById(R.id.btnPrevious).performClick();
		survey.findViewById(R.id.btnPrevious).performClick();
		assertEquals(1002, ((RadioGroup)survey.findViewById(R.id.survey_group)).getCheckedRadioButtonId());
		survey.findViewById(R.id.btnComplete).performClick();
		assertTrue(survey.isFinishing());
		// Responses are read with a raw filter on the session id and come back in page order: two
		// choices and the text answer between them.
		List<SatisfactionSurveyResponse> answers = db.getSatisfactionSurveyResponseManager().get("shift_session_id = " + session.getId());
		assertEquals(3, answers.size());
		assertEquals("1002", answers.get(0).getAnswer());
		assertEquals("Great crew", answers.get(1).getAnswer());
		assertEquals("1001", answers.get(2).getAnswer());

		// The survey's own result code and intent are handed back to the end screen, as the system
		// would do.
		shadowOf(end).receiveResult(surveyIntent, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
		sign(end.findViewById(R.id.eos_signature_view));
		end.endShift(null);
		assertEquals(ShiftStartActivity.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
		// The first survey response is written into the shift file with the session.
		assertEquals("1002", row(shiftFileTables(session), "SatisfactionSurveyResponse").getString("answer"));
	}

	@Test
	public void opensASurveyOfOneQuestionOrNone() throws Exception
	{
		requireTheSurveyWithTheTimesheetComplete();
		ShiftEndActivity end = endScreen();
		// Removing every question above 1 leaves a single-question survey, so Next stays disabled.
		db.getSatisfactionSurveyManager().remove("question_id > 1");
		end.findViewById(R.id.btn_satisfaction_survey).performClick();
		SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, shadowOf(end).getNextStartedActivityForResult().intent).setup().get();
		assertFalse(survey.findViewById(R.id.btnNext).isEnabled());
		survey.findViewById(R.id.btnComplete).performClick();
		// Completing even a one-page survey returns RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());

		// With no questions the survey still opens, and completing it lets the shift end.
		db.getSatisfactionSurveyManager().remove("question_id = 1");
		end.findViewById(R.id.btn_satisfaction_survey).performClick();
		Intent surveyIntent = shadowOf(end).getNextStartedActivityForResult().intent;
		survey = Robolectric.buildActivity(SurveyActivity.class, surveyIntent).setup().get();
		survey.findViewById(R.id.btnComplete).performClick();
		shadowOf(end).receiveResult(surveyIntent, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
		sign(end.findViewById(R.id.eos_signature_view));
		end.endShift(null);
		assertEquals(ShiftStartActivity.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
	}

	/** The center asks for the satisfaction survey at shift end, and this shift's timesheet is complete. */
	private void requireTheSurveyWithTheTimesheetComplete()
	{
		// The CaptureSignatures bit is ORed into the center's flags and saved, and with it set the
		// end screen requires the survey.
		DistributionCenter center = ShiftActivity.getDistributionCenter();
		center.setFlags(center.getFlags() | DistributionCenter.Flag.CaptureSignatures.getValue());
		db.getDistributionCenterManager().save(center);
		session.setTimesheetComplete(true);
		db.getShiftSessionManager().save(session);
	}

	private ShiftEndActivity endScreen()
	{
		// Each call builds a fresh end screen for the current session, so earlier screens' state
		// does not carry over.
		return Robolectric.buildActivity(ShiftEndActivity.class, new Intent().putExtra("shiftId", session.getId())).setup().get();
	}

	/** Draws one stroke across the signature pad. */
	private static void sign(View pad)
	{
		// All three events share one time, and DOWN, MOVE and UP at different points make a stroke
		// that counts as signed.
		long now = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 30, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 120, 20, 0));
	}

	/** The "datatables" of the session's file in completedShifts. */
	private static JSONArray shiftFileTables(ShiftSession ended) throws Exception
	{
		// The file is read from the app's external files directory under completedShifts, named
		// the same way as the test's name check.
		File file = new File(Environment.getExternalStorageDirectory(), "Android/data/com.tordavan.wsdm.client/files/completedShifts/"
				+ Utils.getCalculatedShiftIdValue(ended) + "." + Utils.JSON);
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("datatables");
	}

	/** The first "add" row of the named table. */
	private static JSONObject row(JSONArray tables, String name) throws Exception
	{
		// Tables are searched by their "tablename" in order, and the first one with a matching
		// name wins.
		for (int i = 0; i < tables.length(); i++)
		{
			if (name.equals(tables.getJSONObject(i).getString("tablename")))
			{
				return tables.getJSONObject(i).getJSONArray("add").getJSONObject(0);
			}
		}
		// A missing table fails the test with its name instead of returning null.
		throw new AssertionError("no table " + name);
	}
}
