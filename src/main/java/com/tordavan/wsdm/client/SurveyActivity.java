/*
 * Runs a satisfaction survey for the open shift session, one question per page, and saves each
 * answer as it changes. onCreateWSDMClientActivity loads all questions and the shift's saved
 * responses, wires Previous, Next and Complete, then calls drawCurrentPage, which every navigation
 * repeats. drawCurrentPage shows a text box or a radio group for the question at currentPage and
 * attaches a listener that stores edits through addOrEditResponse. That method saves the response
 * and reloads surveyResponses, which both page renderers search by page index to prefill answers.
 */
package com.tordavan.wsdm.client;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tordavan.wsdm.client.model.SatisfactionSurvey;
import com.tordavan.wsdm.client.model.SatisfactionSurveyAnswer;
import com.tordavan.wsdm.client.model.SatisfactionSurveyResponse;

import java.util.List;

public class SurveyActivity extends WSDMClientActivity {

	/**
	 * Zero-based index into surveyQuestions; responses are keyed by this index, not by the
	 * question's own id.
	 */
	private int currentPage;
	private int numPages;
	private Button previousPage;
	private Button nextPage;
	private Button completeSurvey;
	private List<SatisfactionSurvey> surveyQuestions;
	private List<SatisfactionSurveyResponse> surveyResponses;
	/**
	 * Kept so the next text page can detach it before reusing the shared EditText.
	 */
	private TextWatcher answerWatcher;
	
	@Override
	protected void onCreateWSDMClientActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_survey);
		
		surveyQuestions = getDatabase().getSatisfactionSurveyManager().getAll();
		// Only responses of the currently open shift session are loaded, so answers from other
		// shifts never prefill.
		surveyResponses = getDatabase().getSatisfactionSurveyResponseManager().get("shift_session_id = " + getDatabase().getShiftSessionManager().getOpenShift().getId());
		
		numPages = surveyQuestions.size();
		currentPage = 0;
		
		previousPage = (Button) findViewById(R.id.btnPrevious);
		previousPage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Relies on drawCurrentPage having disabled Previous on page 0, so the index stays
				// at or above 0.
				currentPage--;
				drawCurrentPage();
			}
		});
		
		nextPage = (Button) findViewById(R.id.btnNext);
		nextPage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Next is disabled on the last page, which keeps currentPage below numPages.
				currentPage++;
				drawCurrentPage();
			}
		});
		
		completeSurvey = (Button) findViewById(R.id.btnComplete);
		completeSurvey.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				Intent returnIntent = new Intent();
				// Complete works on every page, so the caller gets RESULT_OK with "result" set to
				// 1 whether or not any question was answered.
				returnIntent.putExtra("result",1);
				setResult(RESULT_OK, returnIntent);
				SurveyActivity.this.finish();
			}
		});
		
		drawCurrentPage();
	}

	@Override
	protected boolean isEndShiftAvailable() {
		return false;
	}

	@Override
	protected boolean isSyncAvailable() {
		return false;
	}

	/**
	 * Sets the navigation buttons for currentPage, then swaps in the input for the question's type
	 * and restores any saved answer.
	 */
	private void drawCurrentPage() {
		debugAnswers();
		
		// With one question Next stays disabled; with none, page 0 disables both buttons and the
		// bounds check below returns before any question is read.
		if(currentPage == 0) {
			previousPage.setEnabled(false);
			nextPage.setEnabled(numPages > 1);
		} else if (currentPage == (numPages -1)) {
			previousPage.setEnabled(true);
			nextPage.setEnabled(false);
		} else {
			previousPage.setEnabled(true);
			nextPage.setEnabled(true);
		}
		
		// Guards the get() call when the list is empty, where 0 >= 0 holds.
		if (currentPage >= numPages) {
			return;
		}
		SatisfactionSurvey survey = surveyQuestions.get(currentPage);
		TextView questionText = (TextView) findViewById(R.id.question_text);
		numPages = surveyQuestions.size();
		questionText.setText(survey.getQuestionText());
		
		if(!survey.getIsMultipleChoice()) {
			RadioGroup rgp = (RadioGroup) findViewById(R.id.survey_group);
			rgp.setVisibility(View.GONE);
			
			final EditText et = (EditText) findViewById(R.id.survey_answer_text);
			et.setVisibility(View.VISIBLE);
			
			SatisfactionSurveyResponse response = new SatisfactionSurveyResponse();
			response.setShiftSessionId(getDatabase().getShiftSessionManager().getOpenShift().getId());
			response.setQuestionId(currentPage);
			
			// The first saved response whose question id equals the page index wins; otherwise the
			// fresh response above is used and is stored only once the user types.
			for(int i = 0; i < surveyResponses.size(); i++) {
				SatisfactionSurveyResponse r = surveyResponses.get(i);
				if(r.getQuestionId() == currentPage) {
					response = r;
					break;
				}
			}
			
			// Detach the previous page's watcher so it doesn't save into the wrong response
			if (answerWatcher != null) {
				et.removeTextChangedListener(answerWatcher);
			}
			// Set while no watcher is attached, so loading a saved answer does not write it back.
			et.setText(response.getAnswer());
			et.setVisibility(View.VISIBLE);
			
			final SatisfactionSurveyResponse existingResponse = response;
			// onTextChanged caches the trimmed text and afterTextChanged writes it into the page's
			// response, new or loaded, and saves it, so every keystroke reaches the database.
			answerWatcher = new TextWatcher() {
				String currentText;
				
				@Override
				public void afterTextChanged(Editable arg0) {
					
					SatisfactionSurveyResponse newResponse = new SatisfactionSurveyResponse();
					newResponse.setShiftSessionId(getDatabase().getShiftSessionManager().getOpenShift().getId());
					newResponse.setQuestionId(currentPage);
					if(existingResponse != null) {
						newResponse = existingResponse;
					}
					newResponse.setAnswer(currentText);
					
					addOrEditResponse(newResponse);					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					currentText = s.toString().trim();					
				}
			};
			et.addTextChangedListener(answerWatcher);
		} else {			
			RadioGroup rgp = (RadioGroup) findViewById(R.id.survey_group);
			rgp.setVisibility(View.VISIBLE);
			
			EditText et = (EditText) findViewById(R.id.survey_answer_text);
			et.setVisibility(View.GONE);
			
			// Options are looked up by the question's own id, while the response is matched by
			// page index.
			List<SatisfactionSurveyAnswer> options = getDatabase().getSatisfactionSurveyAnswerManager().get("question_id = " + survey.getQuestionId());
			addRadioButtons(options, currentPage);			
		}
	}
	
	/**
	 * Rebuilds the radio group for one multiple-choice page and saves the checked button id as the
	 * answer.
	 */
	private void addRadioButtons(List<SatisfactionSurveyAnswer> options, int currentPage) {
		RadioGroup rgp = (RadioGroup) findViewById(R.id.survey_group);
		RadioButton rbn;
		
		SatisfactionSurveyResponse response = new SatisfactionSurveyResponse();
		response.setShiftSessionId(getDatabase().getShiftSessionManager().getOpenShift().getId());
		response.setQuestionId(currentPage);
		
		// There is no break here, so if several responses share the page index the last one is
		// used.
		for(int i = 0; i < surveyResponses.size(); i++) {
			SatisfactionSurveyResponse r = surveyResponses.get(i);
			if(r.getQuestionId() == currentPage) {
				response = r;
			}
		}
				
		// Clears the previous page's listener and buttons before adding this page's options.
		rgp.setOnCheckedChangeListener(null);
		rgp.removeAllViews();
		int buttons = options.size();	
		for(int i = 1; i <= buttons; i++) {
			rbn = new RadioButton(this);
			// Ids start at 1001, so the second option gets 1002 and the string "1002" is what is
			// saved; restoring parses it back and checks the matching button.
			rbn.setId(i + 1000);
			rbn.setText(options.get(i - 1).getAnswer());
			rgp.addView(rbn);
			
			// A null or non-numeric saved answer makes parseInt throw; the exception is swallowed
			// and no button is checked.
			try {
				int savedButtonId = Integer.parseInt(response.getAnswer());
				if (savedButtonId == i + 1000) rbn.setChecked(true);
			} catch (Exception e) { }
		}
		
		final SatisfactionSurveyResponse existingResponse = response;
		// Added after the buttons are checked, so restoring a saved choice does not trigger a
		// save.
		rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				SatisfactionSurveyResponse newResponse = existingResponse;
				newResponse.setAnswer(Integer.toString(checkedId));
				
				addOrEditResponse(newResponse);
			}
		});
	}

	private void addOrEditResponse(SatisfactionSurveyResponse response) {
		getDatabase().getSatisfactionSurveyResponseManager().save(response);
		// Reloading gives later page draws the saved rows when they search for an existing
		// response.
		surveyResponses = getDatabase().getSatisfactionSurveyResponseManager().get("shift_session_id = " + getDatabase().getShiftSessionManager().getOpenShift().getId());
	}
	
	/**
	 * Logs each response of the open shift on every page draw, with the shift session id in the
	 * log tag.
	 */
	private void debugAnswers() {
		List<SatisfactionSurveyResponse> responses = getDatabase().getSatisfactionSurveyResponseManager().get("shift_session_id = " + getDatabase().getShiftSessionManager().getOpenShift().getId());
		
		for(SatisfactionSurveyResponse response : responses) {
			Log.d("ShiftSessionId: " + response.getShiftSessionId(), "Id: " + response.getQuestionId() + ", Answer: " + response.getAnswer());
		}
	}
}
