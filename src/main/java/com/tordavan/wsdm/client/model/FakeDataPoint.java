/*
 * Presents a job as a Boolean data point, copying the job's id and name at construction and
 * keeping the add-on for getAddon.
 */
package com.tordavan.wsdm.client.model;

public class FakeDataPoint extends DataPoint {
	private Job job;
	private AddonJob addon;
	
	public FakeDataPoint(AddonJob addon, Job job) {
		this.addon = addon;
		this.job = job;
		buildData();
	}
	
	private void buildData() {
		setId(job.getId());
		setName(job.getName());
		setDisplayType(DisplayType.Boolean);
	}
	
	public AddonJob getAddon() {
		return addon;
	}

}
