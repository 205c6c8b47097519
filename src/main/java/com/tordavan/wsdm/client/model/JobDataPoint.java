/*
 * Links a job to a data point, with int flags, as a persistable mapping. The mapping's model
 * object is the job, so getModelObjectId and getJobId read and write the same jobId field.
 * Condition records a data point option for a mapping and whether it is required. getFromAllList
 * filters a combined list down to one job's mappings.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

import java.util.ArrayList;
import java.util.List;

public class JobDataPoint extends PersistentObject implements DataPointMapping.Mapping {

	/**
	 * getDataPointMapId and setDataPointMapId read and write the jobDataPointId field.
	 */
	public static class Condition extends PersistentObject implements com.tordavan.wsdm.client.model.DataPointMapping.Condition {
		private int jobDataPointId;
		private int dataPointId;
		private int dataPointOptionId;
		private boolean required;

		public int getDataPointMapId() {
			return this.jobDataPointId;
		}

		public void setDataPointMapId(int id) {
			this.jobDataPointId = id;
		}

		public int getDataPointId() {
			return this.dataPointId;
		}

		public void setDataPointId(int id) {
			this.dataPointId = id;
		}

		public int getDataPointOptionId() {
			return this.dataPointOptionId;
		}

		public void setDataPointOptionId(int id) {
			this.dataPointOptionId = id;
		}

		public boolean isRequired() {
			return this.required;
		}

		public void setRequired(boolean required) {
			this.required = required;
		}
	}

	private int jobId;
	private int dataPointId;
	private int flags;

	public int getModelObjectId() {
		return this.jobId;
	}

	public void setModelObjectId(int jobId) {
		this.jobId = jobId;
	}

	public int getJobId() {
		return this.jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public int getDataPointId() {
		return this.dataPointId;
	}

	public void setDataPointId(int dataPointId) {
		this.dataPointId = dataPointId;
	}

	public int getFlags() {
		return (this.flags);
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	/**
	 * Builds a new list of the entries whose jobId equals the job's id, keeping allList's order;
	 * no match gives an empty list. The Long is unboxed for the comparison, so a job with a null
	 * id throws NullPointerException.
	 */
	public static List<JobDataPoint> getFromAllList(Job job, List<JobDataPoint> allList) {
		Long desiredJobId = job.getId();
		List<JobDataPoint> newlist = new ArrayList<JobDataPoint>();
		for (JobDataPoint jdp : allList) {
			if (jdp.jobId == desiredJobId) {
				newlist.add(jdp);
			}
		}
		return (newlist);
	}
}
