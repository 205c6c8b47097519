/*
 * Holds one answer option as plain fields. questionId ties the option to the SatisfactionSurvey
 * question with the same questionId.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

/**
 * One option offered for a multiple-choice survey question.
 */
public class SatisfactionSurveyAnswer extends PersistentObject {
    /**
     * Kept apart from the id inherited from PersistentObject.
     */
    private Integer answerId;
    private Integer questionId;
    private String answer;

    public Integer getAnswerId() {
        return answerId;
    }

    public void setAnswerId(Integer answerId) {
        this.answerId = answerId;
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
