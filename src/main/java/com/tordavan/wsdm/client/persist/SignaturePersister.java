/*
 * Maps Signature objects to the signature table and back for the SQLitePersister base class. Each
 * row holds the owning shift session's id, the signature's width and height, and the signature in
 * encoded text form. That encoded text is passed through here as a plain string with no
 * conversion.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Signature;

import java.util.ArrayList;
import java.util.List;

public class SignaturePersister extends SQLitePersister<Signature> {
	public static final String COLUMN_SHIFT_SESSION_ID = "shift_session_id";
	public static final String COLUMN_WIDTH = "width";
	public static final String COLUMN_HEIGHT = "height";
	public static final String COLUMN_ENCODED_SIGNATURE = "encoded_signature";
	
	public SignaturePersister(Database database) {
		super(database);
	}
	
	@Override
	protected ContentValues toColumns(Signature signature) {
        ContentValues result = null;
        if (signature != null) {
            result = new ContentValues();
            result.put(COLUMN_SHIFT_SESSION_ID, signature.getShiftSessionId());
            result.put(COLUMN_WIDTH, signature.getWidth());
            result.put(COLUMN_HEIGHT, signature.getHeight());
            result.put(COLUMN_ENCODED_SIGNATURE, signature.getEncodedSignature());
        }
        return result;
    }

	@Override
	protected Signature toObject(ContentValues cv) {
		Signature result = null;
		if (cv != null) {
			result = new Signature();
			result.setShiftSessionId(cv.getAsInteger(COLUMN_SHIFT_SESSION_ID));
			result.setWidth(cv.getAsInteger(COLUMN_WIDTH));
			result.setHeight(cv.getAsInteger(COLUMN_HEIGHT));
			result.setEncodedSignature(cv.getAsString(COLUMN_ENCODED_SIGNATURE));
		}
		return result;
	}

	@Override
	public String getTableName() {
		return "signature";
	}

	@Override
	protected List<SQLiteTableManager.Column> getColumns() {
		List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_SHIFT_SESSION_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_WIDTH, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_HEIGHT, "INTEGER"));
        // The encoded signature is declared TEXT, matching the getAsString read in toObject.
        result.add(new SQLiteTableManager.Column(COLUMN_ENCODED_SIGNATURE, "TEXT"));
        return result;
	}
}
