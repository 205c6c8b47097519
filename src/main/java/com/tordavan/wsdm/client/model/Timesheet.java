/*
 * Builds, on construction, the timesheet of a shift session: it loads the employees of the
 * session's shift and gathers each one's timecard for that session. Only timecards that exist and
 * have at least one period are kept, so getShiftTimecards can hold fewer entries than
 * getShiftEmployees.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;
import com.tordavan.wsdm.client.WSDMClientActivity;

import java.util.ArrayList;
import java.util.List;

public class Timesheet extends PersistentObject {
	private List<Employee> shiftEmployees;
	private List<Timecard> shiftTimecards;
	private ShiftSession shiftSession;
	private int shiftId;
	
	public Timesheet(ShiftSession shiftSession) {
		this.shiftSession = shiftSession;
		shiftId = shiftSession.getShiftId();
		shiftEmployees = WSDMClientActivity.getDatabase().getEmployeeManager().getEmployeeList(WSDMClientActivity.getDatabase().getShiftManager().get(shiftId, true));
		// The list must exist before assembleTimesheet adds to it on the next line.
		shiftTimecards = new ArrayList<Timecard>();
		assembleTimesheet();
	}
		
	public List<Employee> getShiftEmployees() {
		return shiftEmployees;
	}

	public List<Timecard> getShiftTimecards() {
		return shiftTimecards;
	}

	private void assembleTimesheet() {
		for (Employee employee : getShiftEmployees()) {
			Timecard timecard = WSDMClientActivity.getDatabase().getTimecardManager().getTimecard(employee, shiftSession);
			// Employees without a timecard, or whose timecard has an empty period list, are left
			// out.
			if (timecard != null && timecard.getTimePeriods().size() > 0) {
				shiftTimecards.add(timecard);
			}
		}
	}
}
