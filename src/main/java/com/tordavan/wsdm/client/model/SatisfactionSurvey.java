package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

/**
 * One question of the end-of-shift satisfaction survey, answered either from a list of
 * SatisfactionSurveyAnswer options or as free text.
 */
public class SatisfactionSurvey extends PersistentObject {
    private Integer questionId;
    private Boolean isMultipleChoice;
    private String questionText;

    public Integer getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Integer questionId) {
        this.questionId = questionId;
    }

    public Boolean getIsMultipleChoice() {
        return isMultipleChoice;
    }

    public void setIsMultipleChoice(Boolean isMultipleChoice) {
        this.isMultipleChoice = isMultipleChoice;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }
}
