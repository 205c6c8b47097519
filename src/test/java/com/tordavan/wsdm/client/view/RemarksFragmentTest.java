/*
 * Drives the remarks screen of an open shift: it saves a remark, opens it again for editing, and
 * checks that a single dock-state comment holds the edited text. It then closes that shift, opens
 * a new one and checks that remarks are kept per shift.
 */
package com.tordavan.wsdm.client.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftNavigationActivity;
import com.tordavan.wsdm.client.ShiftTestSupport;
import com.tordavan.wsdm.client.TestSupport;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.model.ShiftComment;
import com.tordavan.wsdm.client.model.ShiftSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemarksFragmentTest
{
	@Test
	public void savesARemarkAndEditsItInPlace() throws Exception
	{
		// The try block closes the server right after login; the rest of the test runs without it.
		try (TestSupport.Server server = new TestSupport.Server())
		{
			ShiftTestSupport.logIn(server);
		}
		ShiftNavigationActivity shiftScreen = ShiftTestSupport.openShift();
		((ListView)shiftScreen.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
		shadowOf(Looper.getMainLooper()).idle();
		EditText text = (EditText)shiftScreen.findViewById(R.id.edtComment);
		shiftScreen.findViewById(R.id.btnAppearance).performClick();
		text.setText("Wet floor at door 3");
		shiftScreen.findViewById(R.id.btnOk).performClick();

		// Reopening shows the saved text, and saving the edit changes that row instead of adding
		// one, so the count stays 1.
		shiftScreen.findViewById(R.id.btnAppearance).performClick();
		assertEquals("Wet floor at door 3", text.getText().toString());
		text.setText("Floor dried");
		shiftScreen.findViewById(R.id.btnOk).performClick();
		List<ShiftComment> saved = WSDMClientActivity.getDatabase().getShiftCommentManager().getAll();
		assertEquals(1, saved.size());
		assertEquals(ShiftComment.CommentType.DockState, saved.get(0).getTypeId());
		assertEquals("Floor dried", saved.get(0).getComment());

		// A later shift has its own remarks: the ended shift's remark is not shown, and this one is kept under this shift.
		ShiftSession ended = shiftScreen.getShift();
		// The closed shift is saved so that the next openShift starts a new shift instead of
		// continuing this one.
		ended.setIsOpen(false);
		WSDMClientActivity.getDatabase().getShiftSessionManager().save(ended);
		shiftScreen = ShiftTestSupport.openShift();
		((ListView)shiftScreen.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
		shadowOf(Looper.getMainLooper()).idle();
		text = (EditText)shiftScreen.findViewById(R.id.edtComment);
		shiftScreen.findViewById(R.id.btnAppearance).performClick();
		// An empty field shows that the ended shift's remark is not loaded for the new shift.
		assertEquals("", text.getText().toString());
		text.setText("Pallets stacked");
		shiftScreen.findViewById(R.id.btnOk).performClick();
		shiftScreen.findViewById(R.id.btnAppearance).performClick();
		assertEquals("Pallets stacked", text.getText().toString());
		// Querying by the new shift's session id shows that the remark is stored under that shift.
		saved = WSDMClientActivity.getDatabase().getShiftCommentManager().get("shift_session_id = " + shiftScreen.getShift().getId());
		assertEquals(1, saved.size());
		assertEquals("Pallets stacked", saved.get(0).getComment());
	}
}
