/*
 * Persistent model of one shift session, holding its start and end dates, break time, dock, shift,
 * supervisor, signature id, open and timesheet-complete flags, and a comma-separated list of media
 * ids. The supervisor and the shift name are looked up through the database managers reached from
 * WSDMClientActivity, and the supervisor is cached after the first lookup. The nested Print
 * classes are plain holders that group shift, transaction and per-service data for a printed
 * summary, with two flags choosing which summary parts are needed.
 */
package com.tordavan.wsdm.client.model;

import android.util.Log;

import com.tordavan.android.persist.PersistentObject;
import com.tordavan.wsdm.client.WSDMClientActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShiftSession extends PersistentObject {
	static public class PrintCustomerSummaryObject {
		public String service;
	}

	/**
	 * One service line of the printed summary: a job title, a service and the names of the
	 * laborers under it.
	 */
	static public class PrintCenterServiceSummaryInfo {
		public String jobTitle;
		public String service;
		public List<String> laborers = new ArrayList<String>();
	}

	/**
	 * Totals and header fields for a printed shift, plus the transaction and service summaries
	 * listed under it; both lists start empty.
	 */
	static public class PrintShiftInfo {
		public String shiftType;
		public String date;
		public String dock;
		public String center;
		public String supervisor;
		public int grandTotal;
		public int depositTotal;
		public int cashOnHand;
		public List<Transaction.PrintTransactionSummary> printTransactionSummaries = new ArrayList<Transaction.PrintTransactionSummary>();
		public List<PrintCenterServiceSummaryInfo> printCenterServiceSummaries = new ArrayList<PrintCenterServiceSummaryInfo>();		
	}

	static public class PrintSummaryObject {
		public PrintShiftInfo printShiftInfo;
		public PrintCustomerSummaryObject printCustomerSummary;
		public boolean needCustomerSummary;
		public boolean needShiftInfo;
	}

	private Date startDate;
	private Date endDate;
	private int breaktime;
	private String shiftSessionMedia;
	private int dockId;
	private int shiftId;
	private int supervisorId;
	private Employee supervisor;
	private boolean isTimesheetComplete;
	private boolean isOpen;
	private int signatureId;
	Map<Integer, String> shiftComments = new HashMap<Integer, String>();
	
	public ShiftSession() {
		super();
	}

	public void setIsOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public int getSupervisorId() {
		return supervisorId;
	}

	public void setSupervisorId(int supervisorId) {
		this.supervisorId = supervisorId;
	}

	/**
	 * Lazy lookup: the employee is fetched only while nothing is cached and supervisorId is
	 * positive, so an id of 0 returns null without a query. Changing supervisorId after a fetch
	 * does not clear the cached object.
	 */
	public Employee getSupervisor() {
		if (supervisor == null && supervisorId > 0) {
			supervisor = WSDMClientActivity.getDatabase().getEmployeeManager().get(supervisorId);
		}

		return supervisor;
	}

	public void setSupervisor(Employee supervisor) {
		this.supervisor = supervisor;
		
		// The id is copied only when the employee carries a persisted id, so a null or unsaved
		// supervisor leaves the previous supervisorId in place.
		if (supervisor != null && supervisor.getId() != null) {
			supervisorId = supervisor.getId().intValue();
		}
	}

	public int getBreaktime() {
		return breaktime;
	}

	public void setBreaktime(int breaktime) {
		this.breaktime = breaktime;
	}

	public int getDockId() {
		return dockId;
	}

	public void setDockId(int dockId) {
		this.dockId = dockId;
	}

	public int getShiftId() {
		return shiftId;
	}

	public void setShiftId(int shiftId) {
		this.shiftId = shiftId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public boolean isTimesheetComplete() {
		return isTimesheetComplete;
	}

	public void setTimesheetComplete(boolean isTimesheetComplete) {
		this.isTimesheetComplete = isTimesheetComplete;
	}

	public int getSignatureId() {
		return signatureId;
	}

	public void setSignatureId(int signatureId) {
		this.signatureId = signatureId;
	}

	public String getShiftName() {
		String result = null;
		List<Shift> results = null;
		// Asks the shift manager for rows matching this session's shift id and reads the name from
		// the first row; a null result from the manager yields a null name.
		results = WSDMClientActivity.getDatabase().getShiftManager().get("id= " + this.getShiftId());
				
		if (results != null) {
			result = results.get(0).getName();
		}
		
		return result;
	}

	public String getShiftSessionMedia() {
		return shiftSessionMedia;
	}
	
	public void setShiftSessionMedia(String shiftSessionMedia) {
		this.shiftSessionMedia = shiftSessionMedia;
	}

	/**
	 * Appends a media id to the comma-separated list and saves the session at once. Wrapping both
	 * sides in commas makes the check match whole ids: with "4,7", adding "17" tests ",4,7," for
	 * ",17,", finds nothing and gives "4,7,17", while adding "7" changes nothing.
	 */
	public void addMedia(String id) {
		// On a null list the id becomes the whole list, and the containment check below then finds
		// it, so it is not added twice.
		if (shiftSessionMedia == null) {
			shiftSessionMedia = new String(id);
		}
	   
		if (!("," + shiftSessionMedia + ",").contains("," + id + ",")) {
			shiftSessionMedia += "," + id;
		}
		WSDMClientActivity.getDatabase().getShiftSessionManager().save(this);
		
		Log.d(this.getClass().getSimpleName(), "shiftSessionMedia = " + shiftSessionMedia);
	}
	
	public boolean hasOpenOrders() {
		return false;
	}
}
