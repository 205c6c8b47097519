package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

/**
 * The answer given to one survey question during a shift session: free text, or the chosen
 * option's number as text.
 */
public class SatisfactionSurveyResponse extends PersistentObject {
    private long shiftSessionId;
    private Integer questionId;
    private String answer;

    public long getShiftSessionId() {
        return shiftSessionId;
    }

    public void setShiftSessionId(long shiftSessionId) {
        this.shiftSessionId = shiftSessionId;
    }

    public Integer getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Integer questionId) {
        this.questionId = questionId;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
