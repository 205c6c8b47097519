/*
 * Holds one link between two jobs as four integers (the job added to, the job added, flags and a
 * data point id), with plain getters and setters; persistence behaviour comes from
 * PersistentObject.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

public class AddonJob extends PersistentObject {

	private int addToJobId;
	
	private int addedJobId;
	
	private int flags;
	
	private int dataPointId;
	
	public int getAddToJobId() {
		return addToJobId;
	}
	
	public void setAddToJobId(int addToJobId) {
		this.addToJobId = addToJobId;
	}
	
	public int getAddedJobId() {
		return addedJobId;
	}
	
	public void setAddedJobId(int addedJobId) {
		this.addedJobId = addedJobId;
	}
	
	public int getFlags() {
		return flags;
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public int getDataPointId() {
		return dataPointId;
	}
	
	public void setDataPointId(int dataPointId) {
		this.dataPointId = dataPointId;
	}
}
