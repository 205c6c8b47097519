/*
 * Describes a job by name, description, numeric type and an ordered list of work tiers.
 * getWorkTier picks the first tier that matches a set of transaction data points. The nested
 * DataPoint adapts a job into the DataPoint type as a Boolean entry with integer data.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

import java.util.Iterator;
import java.util.List;

public class Job extends PersistentObject {
    /**
     * Every property is computed from the wrapped job on each call rather than stored. The id is
     * the job's id plus 100000, so job 42 gives 100042, and getValueTableId returns that same
     * number as an int. getOptions returns null, so callers must not iterate it.
     */
    public static class DataPoint extends com.tordavan.wsdm.client.model.DataPoint {
        private Job job;

        public DataPoint(Job job) {
            this.job = job;
        }

        public Long getId() {
            return 100000L + this.job.getId();
        }

        public String getName() {
            return this.job.getName();
        }

        public DisplayType getDisplayType() {
            return DisplayType.Boolean;
        }

        public DataType getDataType() {
            return DataType.Integer;
        }

        public Code getCode() {
            return Code.None;
        }

        public int getValueTableId() {
            return this.getId().intValue();
        }

        public List<Option> getOptions() {
            return null;
        }
    }

    private String name;
    private String description;
    private int type;
    private List<WorkTier> workTiers;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Tiers are tried in list order, and the first one whose match accepts this job and these data
     * points wins. Null means either no tiers are set or none matched.
     */
    public WorkTier getWorkTier(List<? extends Transaction.DataPoint> dataPoints) {
        WorkTier ret = null;

        if(this.workTiers != null) {
            for(WorkTier workTier : this.workTiers) {
                if(workTier.match(this, dataPoints)) {
                    ret = workTier;
                    break;
                }
            }
        }

        return ret;
    }

	/**
	 * Scans linearly and returns the first job with that id, or null if there is none. A null list
	 * throws NullPointerException.
	 */
	public static Job getJobFromListById(final List<Job> jobList, final int desiredId) {
		Job desiredJob = null;
		for (final Job job : jobList) {
			if (job.getId() == desiredId) {
				desiredJob = job;
				break;
			}
		}
		return desiredJob;
	}
	
    public List<WorkTier> getWorkTiers() {
        return workTiers;
    }

    public void setWorkTiers(List<WorkTier> workTiers) {
        this.workTiers = workTiers;
    }
}
