/*
 * Shows a panel where the user writes one of three typed remarks (work notes, dock state, other)
 * for the current shift. Pressing a type button stores the chosen type, hides the three buttons,
 * shows the editor panel and preloads any existing text through the host's listener. OK reloads
 * the shift's stored comments from the database, updates the one whose type matches or builds a
 * new one, and passes it to the listener's saveComment. OK and Cancel then reset the panel, and
 * Clear only empties the text box. The host activity must be a ShiftActivity that also implements
 * ShiftCommentListener.
 */
package com.tordavan.wsdm.client.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tordavan.android.ui.Dialogs;
import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.model.ShiftComment;

import java.util.List;

public class RemarksFragment extends Fragment {

	/**
	 * Static, so every instance shares it; it holds the int value of the chosen CommentType,
	 * written by commentButtonSelected and read by the OK handler, and is 0 until a type button is
	 * pressed.
	 */
	static int selectedCommentType = 0;
	
	View visibilityWrapper;
	EditText commentText;
	Button reasonCommentButton;
	Button appearanceCommentButton;
	Button otherCommentButton;
	TextView commentTitle;
	Button okButton;
	Button cancelButton;
	Button clearButton;
	
	private ShiftCommentListener listener;
	/**
	 * Starts as the list given to newInstance, but the OK handler replaces it with a fresh
	 * database query before matching, so saving never uses the passed list.
	 */
	private List<ShiftComment> comments;
    private ShiftComment comment = null;

    /**
     * The list is kept in a plain field rather than in fragment arguments, so it is not carried
     * over if the system recreates the fragment.
     */
    public static RemarksFragment newInstance(List<ShiftComment> shiftComments)
    {
        RemarksFragment f = new RemarksFragment();

        f.setShiftComments(shiftComments);

        return f;
    }

    public void setShiftComments(List<ShiftComment> shiftComments) {
        comments = shiftComments;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // Records this fragment as the active one in ShiftActivity's static field each time the
        // view is built.
        ShiftActivity.currentActiveFragment = 6;
		View rootView = inflater.inflate(R.layout.fragment_remarks, container, false);
		
	    visibilityWrapper = rootView.findViewById(R.id.visibilityWrapper);
		commentText = (EditText)rootView.findViewById(R.id.edtComment);
		reasonCommentButton = (Button)rootView.findViewById(R.id.btnReason);
		appearanceCommentButton = (Button)rootView.findViewById(R.id.btnAppearance);
		otherCommentButton = (Button)rootView.findViewById(R.id.btnOther);
		commentTitle = (TextView)rootView.findViewById(R.id.txtCommentTitle);
		okButton = (Button)rootView.findViewById(R.id.btnOk);
		cancelButton = (Button)rootView.findViewById(R.id.btnCancel);
        clearButton = (Button)rootView.findViewById(R.id.btnClear);

		reasonCommentButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				commentTitle.setText("Reason Work Did/Didn't Get Done");
                commentButtonSelected(ShiftComment.CommentType.WorkNotes);
			}
		});
		
		appearanceCommentButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				commentTitle.setText("Appearance of Loading Dock");
                commentButtonSelected(ShiftComment.CommentType.DockState);
			}
		});
		
		otherCommentButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				commentTitle.setText("Other Comments");
                commentButtonSelected(ShiftComment.CommentType.Other);
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
            {
                // The filter is built by string concatenation; a shift id of 42 gives
                // "shift_session_id = 42".
                comments = WSDMClientActivity.getDatabase().getShiftCommentManager().get("shift_session_id = " + ((ShiftActivity)getActivity()).getShift().getId());

                // Forget the comment matched on an earlier save
                comment = null;

                // The loop never breaks: if two stored comments share the selected type, both get
                // the new text, but comment ends as the later one and only that one is saved.
                for(int i = 0; i < comments.size(); i++)
                {
                    if(comments.get(i).getTypeId().getValue() == selectedCommentType)
                    {
                        comment = comments.get(i);
                        comment.setComment(commentText.getText().toString());
                    }
                }

                // No stored comment has this type, so a new one is built for the current shift session.
                if(comment == null)
                {
                    ShiftComment tempComment = new ShiftComment();

                    // The new comment is tied to the current shift by converting its id to an int.
                    tempComment.setShiftSessionId(((ShiftActivity)getActivity()).getShift().getId().intValue());
                    // Maps the stored int back to its enum constant, the reverse of getValue in
                    // commentButtonSelected.
                    tempComment.setTypeId(ShiftComment.CommentType.valueOf(selectedCommentType));
                    tempComment.setComment(commentText.getText().toString());


                    // A false return from the listener means the save failed; the alert offers
                    // only an Ok button.
                    if(!listener.saveComment(tempComment)) {
                        Dialogs.showAlert(getActivity(), "Error", "Comment could not be saved", false, null,
                                "Ok", null, null, null, null, null, null, null);
                    }
                }
                else
                {
                    if(!listener.saveComment(comment)) {
                        Dialogs.showAlert(getActivity(), "Error", "Comment could not be saved", false, null,
                                "Ok", null, null, null, null, null, null, null);
                    }
                }

				// This reset runs whether or not the save succeeded, so the typed text is cleared
				// either way and the type buttons come back.
				commentText.setText("");
                reasonCommentButton.setVisibility(View.VISIBLE);
                appearanceCommentButton.setVisibility(View.VISIBLE);
                otherCommentButton.setVisibility(View.VISIBLE);
                visibilityWrapper.setVisibility(View.INVISIBLE);
			}
		});
		
		// Performs the same reset as OK but never touches the database or the listener, so stored
		// comments stay as they were.
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				commentText.setText("");
                reasonCommentButton.setVisibility(View.VISIBLE);
                appearanceCommentButton.setVisibility(View.VISIBLE);
                otherCommentButton.setVisibility(View.VISIBLE);
                visibilityWrapper.setVisibility(View.INVISIBLE);
			}
		});

        // Empties only the text box; the panel and the selected type stay as they are.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentText.setText("");
            }
        });
		
		return rootView;
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement the interface, listener stays null, and the save and
            // lookup paths then call it without a check.
            listener = (ShiftCommentListener) context;
        } catch (ClassCastException e) {
            Log.e(this.getClass().getSimpleName(), "Class must implement ShiftCommentListener");
        }
    }

    /**
     * Implemented by the host activity, which does the actual storage and lookup of comments by
     * type.
     */
    public interface ShiftCommentListener {
        public boolean saveComment(ShiftComment comment);
        public String getCommentForType(ShiftComment.CommentType type);
    }

    /**
     * Method to be called by any of the reason/appearance/other comments buttons.
     * Looks up if a comment already exists for that type, then sets it to the edittext box
     * */
    public boolean commentButtonSelected(ShiftComment.CommentType commentType) {

        selectedCommentType = commentType.getValue();

        reasonCommentButton.setVisibility(View.INVISIBLE);
        appearanceCommentButton.setVisibility(View.INVISIBLE);
        otherCommentButton.setVisibility(View.INVISIBLE);
        visibilityWrapper.setVisibility(View.VISIBLE);

        // The host supplies any stored text for this type.
        String commentStr = listener.getCommentForType(commentType);

        // On null the box is left unchanged, so it keeps whatever text it already holds.
        if (commentStr != null) {
            commentText.setText(commentStr);
        }

        return true;
    }

}
