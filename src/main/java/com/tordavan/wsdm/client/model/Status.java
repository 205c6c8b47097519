/*
 * Record status with the integer code used for storage; valueOf(int) maps a code back to its
 * constant.
 */
package com.tordavan.wsdm.client.model;

public enum Status {
	Active(1), Inactive(2), Deleted(3);

	private int value;

	private Status(int value) { this.value = value; }

	public int getValue() { return value; }

	/**
	 * Linear scan over the constants; returns null for any code other than 1, 2 or 3.
	 */
	public static Status valueOf(int value) {
		Status result = null;

		for (Status type : Status.values()) {
			if (type.getValue() == value) {
				result = type;
				break;
			}
		}

		return result;
	};
}
