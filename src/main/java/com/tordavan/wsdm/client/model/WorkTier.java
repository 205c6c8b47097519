/*
 * Decides whether a list of data point values meets a work tier, where each Unit names a data
 * point and either an option id that must equal the data point's option or a numeric range its
 * value must fall in. match needs every unit to be met by at least one data point with the same
 * data point id.
 */
package com.tordavan.wsdm.client.model;

import android.text.TextUtils;
import android.util.Log;

import com.tordavan.android.persist.PersistentObject;

import java.util.List;

public class WorkTier extends PersistentObject
{
	private int jobId;
	private String code;
	private List<Unit> units;
	
	public int getJobId()
	{
		return jobId;
	}

	public void setJobId(int jobId)
	{
		this.jobId = jobId;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public List getUnits()
	{
		return units;
	}

	public void setUnits(List units)
	{
		this.units = units;
	}
	
	/**
	 * Null or empty units give true; the first unit that no data point meets stops the loop with
	 * false.
	 */
	public boolean match(Job job, List<? extends Transaction.DataPoint> dataPoints)
	{
		boolean didMatch = true;
		if (units != null) {
			for (Unit unit : units) {
				boolean unitFound = false;
				for (Transaction.DataPoint dataPoint : dataPoints) {
					if (unit.getDataPointId() != dataPoint.getDataPointId()) {
						continue;
					}
					// Only option ids above zero are compared, so the default of -1 sends a unit
					// to the numeric range check.
					if (unit.getDataPointOptionId() > 0) { // option field case
						if (dataPoint.getDataPointOptionId() != unit.getDataPointOptionId()){
							continue;
						} else {
							unitFound = true;
						}
					} else { // Numeric field case
						if (TextUtils.isEmpty(dataPoint.getValue())){
							continue;
						} 
						
						try {
							// Rounds half up before the range test: "2.5" gives 3, "-2.5" gives
							// -2.
							int unitValue = (int) Math.floor(Double.parseDouble(dataPoint.getValue()) + 0.5);
							// A bound of -1 is open, and set bounds are inclusive: start 3, end 5
							// accepts 3 to 5 and rejects 6.
							if ((unit.getStartUnit() != -1 && unitValue < unit.getStartUnit())
									|| (unit.getEndUnit() != -1 && unitValue > unit.getEndUnit())) {
								continue;
							}
							
							unitFound = true;
						} catch (NumberFormatException e) {
							// A value that does not parse is logged and skipped, so another data
							// point with the same id can still meet the unit.
							Log.e(getClass().getSimpleName(), "Failed to match job to work tier.", e);
							continue;
						}
					}
					break;
				}
				if (!unitFound) {
					didMatch = false;
					break;
				}
			}
		}
		return didMatch;
	}
	
	public static class Unit extends PersistentObject
	{
		private int workTierId;
		private int dataPointId;
		/**
		 * The -1 defaults mean no option and an open start and end bound.
		 */
		private int dataPointOptionId = -1;
		private int startUnit = -1;
		private int endUnit = -1;
		
		public int getWorkTierId()
		{
			return workTierId;
		}
		
		public void setWorkTierId(int workTierId)
		{
			this.workTierId = workTierId;
		}
		
		public int getDataPointId()
		{
			return dataPointId;
		}
		
		public void setDataPointId(int dataPointId)
		{
			this.dataPointId = dataPointId;
		}
		
		public int getDataPointOptionId()
		{
			return dataPointOptionId;
		}
		
		public void setDataPointOptionId(int dataPointOptionId)
		{
			this.dataPointOptionId = dataPointOptionId;
		}
		
		public int getStartUnit()
		{
			return startUnit;
		}
		
		public void setStartUnit(int startUnit)
		{
			this.startUnit = startUnit;
		}
		
		public int getEndUnit()
		{
			return endUnit;
		}
		
		public void setEndUnit(int endUnit)
		{
			this.endUnit = endUnit;
		}
	}
}
