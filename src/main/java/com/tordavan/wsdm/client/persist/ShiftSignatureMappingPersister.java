/*
 * Defines the shift_signature link table for OneToManyMappingPersister, pairing a Shift (stored as
 * available_shift_id) with Signatures (stored as signature_id). Each stored id is turned back into
 * a full object by asking the ShiftPersister or SignaturePersister passed to the constructor for
 * the record with that id. Both of those persisters must therefore be usable before any link row
 * is read.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.Shift;
import com.tordavan.wsdm.client.model.Signature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ShiftSignatureMappingPersister extends OneToManyMappingPersister<Shift, Signature> {
	public static final String TABLE_NAME = "shift_signature";
	public static final String COLUMN_AVAILABLE_SHIFT_ID = "available_shift_id";
    public static final String COLUMN_SIGNATURE_ID = "signature_id";
	
	private ShiftPersister shiftPersister;
	private SignaturePersister signaturePersister;
	
	public ShiftSignatureMappingPersister(SQLiteOpenHelper databaseHelper, ShiftPersister shiftPersister,
			SignaturePersister signaturePersister) {
		super(databaseHelper);
		this.shiftPersister = shiftPersister;
		this.signaturePersister = signaturePersister;
	}

	@Override
	protected String getPrimaryColumn() {
		return COLUMN_AVAILABLE_SHIFT_ID;
	}

	@Override
	protected String getSecondaryColumn() {
		return COLUMN_SIGNATURE_ID;
	}

	@Override
	protected Shift toPrimaryObject(ContentValues cv) {
		// The id is unboxed with intValue, so available_shift_id must not be null in any row that
		// is read.
		return shiftPersister.get(cv.getAsInteger(COLUMN_AVAILABLE_SHIFT_ID).intValue());
	}

	@Override
	protected Signature toSecondaryObject(ContentValues cv) {
		// Same lookup for the other end, which goes through signaturePersister and needs a
		// non-null signature_id.
		return signaturePersister.get(cv.getAsInteger(COLUMN_SIGNATURE_ID).intValue());
	}

	@Override
	protected Collection<SQLiteTableManager.Column> getColumns() {
		List<SQLiteTableManager.Column> result = new ArrayList<SQLiteTableManager.Column>();
        result.add(new SQLiteTableManager.Column(COLUMN_AVAILABLE_SHIFT_ID, "INTEGER"));
        result.add(new SQLiteTableManager.Column(COLUMN_SIGNATURE_ID, "INTEGER"));
        return result;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
