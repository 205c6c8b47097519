/*
 * Maps SatisfactionSurvey question objects to and from rows of the satisfaction_survey table. Each
 * row holds a question ID, a multiple-choice flag and the question text. The flag is declared as
 * an INTEGER column and read back with getAsBoolean, the text with getAsString. toColumns,
 * toObject and getColumns must all use the same three COLUMN_ keys.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager.Column;
import com.tordavan.wsdm.client.model.SatisfactionSurvey;

import java.util.ArrayList;
import java.util.List;

/**
 * Persister for Satisfaction Survey information.
 * 
 * @see SatisfactionSurvey
 */
public class SatisfactionSurveyPersister extends SQLitePersister<SatisfactionSurvey> {

    /** Question ID. */
    public final static String COLUMN_QUESTION_ID = "question_id";
    /** Is multiple choice. */
    public final static String COLUMN_IS_MULTIPLE_CHOICE = "is_multiple_choice";
    /** Question text. */
    public final static String COLUMN_QUESTION_TEXT = "question_text";

    /**
     * Ctor. 
     */
    public SatisfactionSurveyPersister(Database db) {
        super(db);
    }

    /**
     * Null input yields null. The multiple-choice flag is put as the getter returns it; the schema
     * stores it in an INTEGER column.
     */
    @Override
    protected ContentValues toColumns(SatisfactionSurvey object) {
        ContentValues columns = null;
        if (object != null) {
            columns = new ContentValues();
            columns.put(COLUMN_QUESTION_ID, object.getQuestionId());
            columns.put(COLUMN_IS_MULTIPLE_CHOICE, object.getIsMultipleChoice());
            columns.put(COLUMN_QUESTION_TEXT, object.getQuestionText());
        }
        return columns;
    }

    /**
     * The flag is read with getAsBoolean rather than getAsInteger, so the setter receives a
     * Boolean, or null when the key is absent.
     */
    @Override
    protected SatisfactionSurvey toObject(ContentValues columns) {
        SatisfactionSurvey obj = null;
        if (columns != null) {
            obj = new SatisfactionSurvey();
            obj.setQuestionId(columns.getAsInteger(COLUMN_QUESTION_ID));
            obj.setIsMultipleChoice(columns.getAsBoolean(COLUMN_IS_MULTIPLE_CHOICE));
            obj.setQuestionText(columns.getAsString(COLUMN_QUESTION_TEXT));
        }
        return obj;
    }

    @Override
    public String getTableName() {
        return "satisfaction_survey";
    }

    /**
     * is_multiple_choice is declared INTEGER because the column has to hold a boolean flag;
     * question_text is TEXT.
     */
    @Override
    protected List<Column> getColumns() {
        List<Column> cols = new ArrayList<Column>();
        cols.add(new Column(COLUMN_QUESTION_ID, "INTEGER"));
        cols.add(new Column(COLUMN_IS_MULTIPLE_CHOICE, "INTEGER"));
        cols.add(new Column(COLUMN_QUESTION_TEXT, "TEXT"));
        return cols;
    }
}
