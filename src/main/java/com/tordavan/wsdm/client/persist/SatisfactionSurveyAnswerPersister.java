/*
 * Maps SatisfactionSurveyAnswer objects to and from rows of the satisfaction_survey_answer table.
 * Each row holds an answer ID and question ID as integers and the answer itself as text. toColumns
 * and toObject convert in opposite directions using the same three keys, and getColumns declares
 * them as the schema for the inherited SQLitePersister.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.SatisfactionSurveyAnswer;

import java.util.ArrayList;
import java.util.List;

/**
 * Persister for Satisfaction Survey Answer information.
 * 
 * @see SatisfactionSurveyAnswer
 */
public class SatisfactionSurveyAnswerPersister extends SQLitePersister<SatisfactionSurveyAnswer> {

    /** Survey answer ID. */
    public final static String COLUMN_ANSWER_ID = "answer_id";
    /** Question ID. */
    public final static String COLUMN_QUESTION_ID = "question_id";
    /** Answer. */
    public final static String COLUMN_ANSWER = "answer";

    /**
     * Ctor. 
     */
    public SatisfactionSurveyAnswerPersister(Database db) {
        super(db);
    }

    /**
     * Returns null for a null answer. Otherwise it returns three entries, with the answer text
     * stored under its own key.
     */
    @Override
    protected ContentValues toColumns(SatisfactionSurveyAnswer object) {
        ContentValues columns = null;
        if (object != null) {
            columns = new ContentValues();
            columns.put(COLUMN_ANSWER_ID, object.getAnswerId());
            columns.put(COLUMN_QUESTION_ID, object.getQuestionId());
            columns.put(COLUMN_ANSWER, object.getAnswer());
        }
        return columns;
    }

    /**
     * The IDs are read with getAsInteger and the text with getAsString. Any key the row lacks
     * gives null to its setter.
     */
    @Override
    protected SatisfactionSurveyAnswer toObject(ContentValues columns) {
        SatisfactionSurveyAnswer obj = null;
        if (columns != null) {
            obj = new SatisfactionSurveyAnswer();
            obj.setAnswerId(columns.getAsInteger(COLUMN_ANSWER_ID));
            obj.setQuestionId(columns.getAsInteger(COLUMN_QUESTION_ID));
            obj.setAnswer(columns.getAsString(COLUMN_ANSWER));
        }
        return obj;
    }

    @Override
    public String getTableName() {
        return "satisfaction_survey_answer";
    }

    /**
     * The answer is the one TEXT column here, matching the getAsString read in toObject.
     */
    @Override
    protected List<Column> getColumns() {
        List<Column> cols = new ArrayList<Column>();
        cols.add(new Column(COLUMN_ANSWER_ID, "INTEGER"));
        cols.add(new Column(COLUMN_QUESTION_ID, "INTEGER"));
        cols.add(new Column(COLUMN_ANSWER, "TEXT"));
        return cols;
    }
}
