/*
 * Tests the upload of completed shifts and their photos from the shift start screen against a
 * local server process. Each test first lets the helper seed one completed session with a photo
 * and its JSON file on external storage. The helper then reopens the screen and answers Yes to the
 * sync offer. The tests read the server's log and uploads folder to check which requests were made
 * and in what order, and they check which local files are removed or kept.
 */
package com.tordavan.wsdm.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

/** Completed shifts and their photos are uploaded from the shift start screen. */
@RunWith(RobolectricTestRunner.class)
public class ShiftUploadTest extends TestSupport.WithServer
{
	/**
	 * Set by reopenAndAcceptTheUpload; the photo file whose path is stored as the session's media.
	 */
	private File photo;
	/**
	 * Set by reopenAndAcceptTheUpload; the shift's JSON under completedShifts, named after
	 * shiftId.
	 */
	private File shiftFile;
	/**
	 * The id Utils.getCalculatedShiftIdValue derives from the first completed shift; it names the
	 * shift file and the server's upload folders.
	 */
	private long shiftId;

	/**
	 * JUnit runs the inherited startServer first, so the settings already point at the server when
	 * the login is cached here.
	 */
	@Before
	public void setUp()
	{
		TestSupport.cacheLogin();
	}

	@Test
	public void uploadsCompletedShiftAndPhotos() throws Exception
	{
		// Opens the screen a second time and answers Yes to the offer; the upload then runs on
		// background threads.
		ShiftStartActivity activity = reopenAndAcceptTheUpload();
		// The upload is over once the screen starts its next activity.
		TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// One login although the script is begun twice, then the photo, then the shift file.
		assertEquals(Arrays.asList("/LoginJSON.html", "/UploadShiftResource.html", "/UploadShiftJSON.html"), SyncTest.requests(server.uploads));
		// The server stores the shift file under DEVICE_ID/completed, inside a folder named after
		// the file itself.
		File stored = new File(server.uploads, TestSupport.DEVICE_ID + "/completed/" + shiftId + ".json/" + shiftId + ".json");
		assertEquals("{\"datatables\":[]}", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(server.uploads, TestSupport.DEVICE_ID + "/resources/" + shiftId + "/photo_1.jpg").toPath()));
		// Both local files are deleted after a successful upload, and isSyncNeeded is cleared.
		assertFalse(shiftFile.exists() || photo.exists());
		assertFalse(WSDMClientActivity.getCache().isSyncNeeded());
		// The "Uploading Image" progress is gone once the photo is sent.
		shadowOf(Looper.getMainLooper()).idle();
		// Every ProgressDialog ever shown must be dismissed by now; other dialog types are
		// ignored.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			assertTrue(!(dialog instanceof ProgressDialog) || !dialog.isShowing());
		}
	}

	@Test
	public void severalShiftFilesOpenTheStartScreenOnce() throws Exception
	{
		// A second shift file with no matching session sits next to the seeded one.
		File second = new File(Environment.getExternalStorageDirectory(), "Android/data/com.tordavan.wsdm.client/files/completedShifts/second.json");
		second.getParentFile().mkdirs();
		Files.write(second.toPath(), "{\"datatables\":[]}".getBytes("UTF-8"));
		ShiftStartActivity activity = reopenAndAcceptTheUpload();
		// Waits until both files are gone, then drains the looper so any further activity start
		// would be recorded.
		TestSupport.idleUntil(() -> !shiftFile.exists() && !second.exists());
		shadowOf(Looper.getMainLooper()).idle();
		// The first getNextStartedActivity consumes the single start, so the second call returning
		// null proves there was only one.
		assertEquals(ShiftStartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void failedUploadsRunOneAtATimeAndKeepTheFiles() throws Exception
	{
		// The FailingServer records each path asked of it in paths and the highest number of
		// requests it handled at once.
		try (FailingServer failing = new FailingServer())
		{
			// Overrides the port configure wrote in startServer, so the app talks to the failing
			// server.
			TestSupport.configure(failing.port);
			ShiftStartActivity activity = reopenAndAcceptTheUpload();
			TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
			// The same three requests are made even though each one fails.
			assertEquals(Arrays.asList("/LoginJSON.html", "/UploadShiftResource.html", "/UploadShiftJSON.html"), failing.paths);
			// One means no two requests were ever outstanding at the same time.
			assertEquals(1, failing.maxInFlight());
			// A failed upload deletes neither the shift file nor the photo.
			assertTrue(shiftFile.exists() && photo.exists());
		}
	}

	/**
	 * A first visit (nothing to upload) opens the database; a shift then ends with a photo and its file, and
	 * the screen, opened again, offers the upload and gets Yes.
	 */
	private ShiftStartActivity reopenAndAcceptTheUpload() throws Exception
	{
		// The first visit finds nothing to upload; its only use here is the side effect of opening
		// the database.
		Robolectric.buildActivity(ShiftStartActivity.class).setup();
		photo = new File(TestSupport.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_1.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		ShiftSession session = new ShiftSession();
		session.setStartDate(new Date());
		session.setShiftSessionMedia(photo.getPath());
		// save must succeed before getCompletedShifts can return this session as element 0.
		assertTrue(WSDMClientActivity.getDatabase().getShiftSessionManager().save(session));
		shiftId = Utils.getCalculatedShiftIdValue(WSDMClientActivity.getDatabase().getShiftSessionManager().getCompletedShifts().get(0));
		shiftFile = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.tordavan.wsdm.client/files/completedShifts/" + shiftId + ".json");
		Files.write(shiftFile.toPath(), "{\"datatables\":[]}".getBytes("UTF-8"));

		// lastSync is static, so it survives between activity instances and tests; it is reset
		// before the second launch, whose sync offer is asserted.
		ShiftStartActivity.lastSync = 0;
		ShiftStartActivity activity = Robolectric.buildActivity(ShiftStartActivity.class).setup().get();
		// The offer is expected to be the latest alert dialog right after setup, with no idling.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You have data that has not been synced. Would you like to sync now?", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return activity;
	}
}
