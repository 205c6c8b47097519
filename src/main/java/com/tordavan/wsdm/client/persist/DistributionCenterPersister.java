/*
 * Maps DistributionCenter objects to rows of the distribution_center table and back, one column
 * per field, through the SQLitePersister hooks. Company details and scheduling limits are stored
 * flat on the center's row. Docks are the only dependents. Saving a center saves each of its docks
 * through the DockPersister given at construction. Loading a center attaches whatever
 * dockPersister.getAll() returns.
 */
package com.tordavan.wsdm.client.persist;

import android.content.ContentValues;

import com.tordavan.android.persist.sqlite.SQLitePersister;
import com.tordavan.android.persist.sqlite.SQLiteTableManager;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Dock;

import java.util.ArrayList;
import java.util.List;

public class DistributionCenterPersister extends SQLitePersister<DistributionCenter> {
	//-- columns
	public final static String COLUMN_NAME = "name";
	public final static String COLUMN_RECEIPT_DISCLAIMER = "receipt_disclaimer";
	public final static String COLUMN_COMPANY_ID = "company_id";
	public final static String COLUMN_COMPANY_NAME = "company_name";
	public final static String COLUMN_COMPANY_PHONE = "company_phone";
	public final static String COLUMN_COMPANY_TAX_ID = "company_tax_id";
	public final static String COLUMN_YARD_REFUEL_THRESHOLD = "yard_refuel_threshold";
	public final static String COLUMN_FLAGS = "flags";
	public final static String COLUMN_SCHEDULE_DAYS_OUT = "schedule_days_out";
	public final static String COLUMN_SCHEDULE_WINDOW_SIZE = "schedule_window_size";
	public final static String COLUMN_MAX_TIMESHEET_ENTRIES = "max_timesheet_entries";

	/**
	 * Used by both saveDependents and setDependents, so it must be non-null for either one to
	 * work.
	 */
	private DockPersister dockPersister;
	
	public DistributionCenterPersister(DockPersister dockPersister, Database db) {
		super(db);
		this.dockPersister = dockPersister;
	}

	/**
	 * Returns null for a null center. Otherwise all eleven columns are put unconditionally, so a
	 * null getter result is written as a null column value rather than being left out. The id is
	 * not written here.
	 */
	@Override
	protected ContentValues toColumns(DistributionCenter distributionCenter) {
		ContentValues columns = null;
		
		if (null != distributionCenter) {
			columns = new ContentValues();
			columns.put(COLUMN_NAME, distributionCenter.getName());
			columns.put(COLUMN_RECEIPT_DISCLAIMER, distributionCenter.getReceiptDisclaimer());
			columns.put(COLUMN_COMPANY_ID, distributionCenter.getCompanyId());
			columns.put(COLUMN_COMPANY_NAME, distributionCenter.getCompanyName());
			columns.put(COLUMN_COMPANY_PHONE, distributionCenter.getCompanyPhone());
			columns.put(COLUMN_COMPANY_TAX_ID, distributionCenter.getCompanyTaxId());
			columns.put(COLUMN_YARD_REFUEL_THRESHOLD, distributionCenter.getYardRefuelThreshold());
			// Read back with getAsLong in toObject, so the flags round-trip as a 64-bit value.
			columns.put(COLUMN_FLAGS, distributionCenter.getFlags());
			columns.put(COLUMN_SCHEDULE_DAYS_OUT, distributionCenter.getScheduleDaysOut());
			columns.put(COLUMN_SCHEDULE_WINDOW_SIZE, distributionCenter.getScheduleWindowSize());
			columns.put(COLUMN_MAX_TIMESHEET_ENTRIES, distributionCenter.getMaxTimesheetEntries());
		}
		return columns;
	}

	/**
	 * Inverse of toColumns for the same eleven columns. A null input gives null. Each
	 * ContentValues getAs call returns null for a missing key, and that null is passed straight to
	 * the setter.
	 */
	@Override
	protected DistributionCenter toObject(ContentValues columns) {
		DistributionCenter distributionCenter = null;
		
		if (null != columns) {
			distributionCenter = new DistributionCenter();
			distributionCenter.setName(columns.getAsString(COLUMN_NAME));
			distributionCenter.setReceiptDisclaimer(columns.getAsString(COLUMN_RECEIPT_DISCLAIMER));
			distributionCenter.setCompanyId(columns.getAsInteger(COLUMN_COMPANY_ID));
			distributionCenter.setCompanyName(columns.getAsString(COLUMN_COMPANY_NAME));
			distributionCenter.setCompanyPhone(columns.getAsString(COLUMN_COMPANY_PHONE));
			distributionCenter.setCompanyTaxId(columns.getAsString(COLUMN_COMPANY_TAX_ID));
			distributionCenter.setYardRefuelThreshold(columns.getAsInteger(COLUMN_YARD_REFUEL_THRESHOLD));
			// Flags use getAsLong, while the other numeric columns use getAsInteger.
			distributionCenter.setFlags(columns.getAsLong(COLUMN_FLAGS));
			distributionCenter.setScheduleDaysOut(columns.getAsInteger(COLUMN_SCHEDULE_DAYS_OUT));
			distributionCenter.setScheduleWindowSize(columns.getAsInteger(COLUMN_SCHEDULE_WINDOW_SIZE));
			distributionCenter.setMaxTimesheetEntries(columns.getAsInteger(COLUMN_MAX_TIMESHEET_ENTRIES));
		}
		return distributionCenter;
	}

	/**
	 * Saves docks in list order and returns false at the first failed save. For example, with
	 * docks A, B and C where B fails, A is saved, C is never attempted and the result is false. A
	 * null dock list counts as success.
	 */
	@Override
	protected boolean saveDependents(DistributionCenter distributionCenter) {
		boolean success = true;
		
		if (null != distributionCenter.getDocks()) {
			for(Dock dock : distributionCenter.getDocks()) {
				success = dockPersister.save(dock);
				
				if (!success) {				
					success = false;
					break;
				}
			}			
		}
		return success;
	}

	/**
	 * The query applies no filter on this center's id, so the list set on the center holds every
	 * dock row that the dock persister returns.
	 */
	@Override
	protected void setDependents(DistributionCenter distributionCenter) {
		List<Dock> docks = dockPersister.getAll(); 
		distributionCenter.setDocks(docks);
	}
	
	/**
	 * The table name is a literal here rather than a constant, so any raw SQL naming this table
	 * has to use the same text.
	 */
	@Override
	public String getTableName() {
		return "distribution_center";
	}

	/**
	 * Lists the eleven data columns in the same order that toColumns writes them. Numeric fields
	 * are declared INTEGER, and free text is declared TEXT.
	 */
	@Override
	protected List<SQLiteTableManager.Column> getColumns() {
		List<SQLiteTableManager.Column> columns = new ArrayList<SQLiteTableManager.Column>();
		
		columns.add(new SQLiteTableManager.Column(COLUMN_NAME
				, "TEXT"));
		
		columns.add(new SQLiteTableManager.Column(COLUMN_RECEIPT_DISCLAIMER
				, "TEXT"));

		columns.add(new SQLiteTableManager.Column(COLUMN_COMPANY_ID
				, "INTEGER"));

		columns.add(new SQLiteTableManager.Column(COLUMN_COMPANY_NAME
				, "TEXT"));

		columns.add(new SQLiteTableManager.Column(COLUMN_COMPANY_PHONE
				, "TEXT"));

		columns.add(new SQLiteTableManager.Column(COLUMN_COMPANY_TAX_ID
				, "INTEGER"));

		columns.add(new SQLiteTableManager.Column(COLUMN_YARD_REFUEL_THRESHOLD
				, "INTEGER"));

		columns.add(new SQLiteTableManager.Column(COLUMN_FLAGS
				, "INTEGER"));

		columns.add(new SQLiteTableManager.Column(COLUMN_SCHEDULE_DAYS_OUT
				, "INTEGER"));
		
		columns.add(new SQLiteTableManager.Column(COLUMN_SCHEDULE_WINDOW_SIZE
				, "INTEGER"));
		
		columns.add(new SQLiteTableManager.Column(COLUMN_MAX_TIMESHEET_ENTRIES
				, "INTEGER"));
		
		return columns;
	}
}
