/*
 * Converts ShiftComment objects to and from rows of the shift_comment table for the
 * SQLitePersister base class. The base class calls toColumns when writing, toObject when reading,
 * and getColumns and getTableName for the schema. The comment's type enum is stored as its integer
 * value and rebuilt from that value. A comment with no type leaves type_id absent, so it reads
 * back with no type.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.ShiftComment;

import java.util.ArrayList;
import java.util.List;

public class ShiftCommentPersister extends SQLitePersister<ShiftComment> {
	
	public static final String COLUMN_SHIFT_SESSION_ID = "shift_session_id";
	public static final String COLUMN_TYPE_ID = "type_id";
	public static final String COLUMN_COMMENT = "comment";
	
	public ShiftCommentPersister(Database database) {
		super(database);
	}
	
	@Override
	protected ContentValues toColumns(ShiftComment comment) {
        ContentValues result = null;
        if (comment != null) {
            result = new ContentValues();
            result.put(COLUMN_SHIFT_SESSION_ID, comment.getShiftSessionId());
            if (comment.getTypeId() != null) {
            	result.put(COLUMN_TYPE_ID, comment.getTypeId().getValue());
            }
            result.put(COLUMN_COMMENT, comment.getComment());
        }
        return result;
    }

	@Override
	protected ShiftComment toObject(ContentValues cv) {
		ShiftComment result = null;
		if (cv != null) {
			result = new ShiftComment();
			result.setShiftSessionId(cv.getAsInteger(COLUMN_SHIFT_SESSION_ID));
			// type_id is only written when the comment has a type
			Integer typeId = cv.getAsInteger(COLUMN_TYPE_ID);
			if (typeId != null) {
				result.setTypeId(ShiftComment.CommentType.valueOf(typeId.intValue()));
			}
			result.setComment(cv.getAsString(COLUMN_COMMENT));
		}
		return result;
	}

	@Override
	public String getTableName() {
		return "shift_comment";
	}

	@Override
	protected List<SQLiteTableManager.Column> getColumns() {
		List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_SHIFT_SESSION_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_TYPE_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_COMMENT, "BLOB"));
        return result;
	}
}
