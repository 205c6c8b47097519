/*
 * Persistent timecard of one employee in one shift session, with an hourly flag, comments, an
 * incentive weight and a list of clock-in and clock-out periods. Each TimePeriod points back
 * through timecardId and carries start and stop signature ids plus flags for refusing to sign in
 * or out. History records an employee's shift and dock, and Metrics holds a validity flag, period
 * count and total hours. hasPeriods and getOpenTimePeriod read the period list, which
 * setTimePeriods replaces as a whole.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Timecard extends PersistentObject {
	static public class History extends PersistentObject {
		private int employeeId;
		private int shiftId;
		private int dockId;
		
		public int getShiftId() {
			return shiftId;
		}
		
		public void setShiftId(int shiftId) {
			this.shiftId = shiftId;
		}
		
		public int getDockId() {
			return dockId;
		}
		
		public void setDockId(int dockId) {
			this.dockId = dockId;
		}
		
		public int getEmployeeId() {
			return employeeId;
		}
		
		public void setEmployeeId(int employeeId) {
			this.employeeId = employeeId;
		}
	}
	
	static public class Metrics {
		public boolean isValid;
		public int periodCount;
		public double totalHours;
	}

	static public class TimePeriod extends PersistentObject {
		private Date timeIn;
		private Date timeOut;
		private int timecardId;
		private int startSignatureId;
		private int stopSignatureId;
		private boolean refusedToSignIn;
		private boolean refusedToSignOut;

		public int getTimecardId() {
			return timecardId;
		}

		public void setTimecardId(int timecardId) {
			this.timecardId = timecardId;
		}

		public Date getTimeIn() {
			return timeIn;
		}

		public void setTimeIn(Date timeIn) {
			this.timeIn = timeIn;
		}

		public Date getTimeOut() {
			return timeOut;
		}

		public void setTimeOut(Date timeOut) {
			this.timeOut = timeOut;
		}

		public int getStartSignatureId() {
			return startSignatureId;
		}

		public void setStartSignatureId(int startSignatureId) {
			this.startSignatureId = startSignatureId;
		}

		public int getStopSignatureId() {
			return stopSignatureId;
		}

		public void setStopSignatureId(int stopSignatureId) {
			this.stopSignatureId = stopSignatureId;
		}

		public boolean getRefusedToSignIn() {
			return refusedToSignIn;
		}
		
		public void setRefusedToSignIn(boolean refused) {
			refusedToSignIn = refused;
		}

		public boolean getRefusedToSignOut() {
			return refusedToSignOut;
		}
		
		public void setRefusedToSignOut(boolean refused) {
			refusedToSignOut = refused;
		}
	}

	private int employeeId;
	private int shiftSessionId;
	private boolean hourly;
	private String comments;
	private int incentiveWeight;
	private List<TimePeriod> timePeriods;
	
	public int getEmployeeId() {
		return employeeId;
	}
	
	public void setEmployeeId(int employeeId) {
		this.employeeId = employeeId;
	}
	
	public int getShiftSessionId() {
		return shiftSessionId;
	}
	
	public void setShiftSessionId(int shiftSessionId) {
		this.shiftSessionId = shiftSessionId;
	}

	public boolean isHourly() {
		return hourly;
	}

	public void setHourly(boolean hourly) {
		this.hourly = hourly;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public int getIncentiveWeight() {
		return incentiveWeight;
	}

	public void setIncentiveWeight(int incentiveWeight) {
		this.incentiveWeight = incentiveWeight;
	}

	/**
	 * Returns null until a list has been set.
	 */
	public List<TimePeriod> getTimePeriods() {
		return timePeriods;
	}

	/**
	 * False both when no list was set and when the list is empty.
	 */
	public boolean hasPeriods() {
		return (timePeriods != null && timePeriods.size() > 0);
	}

	/**
	 * Returns the first period that is still open: one with a time-in and no time-out, or one
	 * whose time-in equals its time-out. With periods 08:00 to 12:00 and 13:00 to 13:00, the
	 * second is returned; when none match, or no list is set, the result is null.
	 */
	public TimePeriod getOpenTimePeriod() {
		TimePeriod result = null;

		if (timePeriods != null) {
			for (TimePeriod timePeriod : timePeriods) {
				if (timePeriod.getTimeIn() != null && timePeriod.getTimeOut() == null) {
					result = timePeriod;
					break;
				}

				if (timePeriod.getTimeIn() != null && timePeriod.getTimeOut() != null && 
						timePeriod.getTimeIn().equals(timePeriod.getTimeOut())) {
 					result = timePeriod;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * The caller's list is stored by reference, so later changes to that list show up in this
	 * timecard.
	 */
	public void setTimePeriods(List<TimePeriod> timePeriods) {
		if (this.timePeriods == null) {
			this.timePeriods = new ArrayList<TimePeriod>();
		}
		
		this.timePeriods = timePeriods;
	}
	
}
