/*
 * Maps a worker's SatisfactionSurveyResponse objects to and from rows of the
 * satisfaction_survey_response table. Each row holds a shift session ID, a question ID and the
 * answer text. toColumns, toObject and getColumns share the three COLUMN_ keys. reset clears the
 * whole table, going through the database reached from WSDMClientActivity rather than the Database
 * given to the constructor.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.model.SatisfactionSurveyResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Persister for Worker's Satisfaction Survey answer information.
 * 
 * @see SatisfactionSurveyResponse
 */
public class SatisfactionSurveyResponsePersister extends SQLitePersister<SatisfactionSurveyResponse> {

    /** Shift session ID. */
    public final static String COLUMN_SHIFT_SESSION_ID = "shift_session_id";
    /** Question ID. */
    public final static String COLUMN_QUESTION_ID = "question_id";
    /** Answer. */
    public final static String COLUMN_ANSWER = "answer";

    /**
     * Ctor. 
     */
    public SatisfactionSurveyResponsePersister(Database db) {
        super(db);
    }

    /**
     * Null input yields null. Otherwise the shift session, question and answer are each put under
     * their COLUMN_ key.
     */
    @Override
    protected ContentValues toColumns(SatisfactionSurveyResponse object) {
        ContentValues columns = null;
        if (object != null) {
            columns = new ContentValues();
            columns.put(COLUMN_SHIFT_SESSION_ID, object.getShiftSessionId());
            columns.put(COLUMN_QUESTION_ID, object.getQuestionId());
            columns.put(COLUMN_ANSWER, object.getAnswer());
        }
        return columns;
    }

    /**
     * The shift session ID is unwrapped with intValue. A row must therefore carry
     * shift_session_id, since a missing value makes getAsInteger return null and intValue throw
     * NullPointerException. The question ID and answer pass null through instead.
     */
    @Override
    protected SatisfactionSurveyResponse toObject(ContentValues columns) {
        SatisfactionSurveyResponse obj = null;
        if (columns != null) {
            obj = new SatisfactionSurveyResponse();
            obj.setShiftSessionId(columns.getAsInteger(COLUMN_SHIFT_SESSION_ID).intValue());
            obj.setQuestionId(columns.getAsInteger(COLUMN_QUESTION_ID));
            obj.setAnswer(columns.getAsString(COLUMN_ANSWER));
        }
        return obj;
    }

    @Override
    public String getTableName() {
        return "satisfaction_survey_response";
    }

    @Override
    protected List<Column> getColumns() {
        List<Column> cols = new ArrayList<Column>();
        cols.add(new Column(COLUMN_SHIFT_SESSION_ID, "INTEGER"));
        cols.add(new Column(COLUMN_QUESTION_ID, "INTEGER"));
        cols.add(new Column(COLUMN_ANSWER, "TEXT"));
        return cols;
    }
    
    /**
     * Deletes all stored survey responses.
     */
    public void reset() { 
        // Passing null for both the where clause and its arguments applies no row filter, so every
        // stored response is removed. WSDMClientActivity.getDatabase() must return a usable
        // database when this runs.
        WSDMClientActivity.getDatabase().getSatisfactionSurveyResponseManager().getDb()
                .delete(getTableName(), null, null);
    }
}
