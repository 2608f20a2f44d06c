/*
 * Holds document status codes; AUDIT is the code C used in scheme filters.
 */
package kd.scmc.ccm.common.enums;

/**
 * Document status values.
 */
public enum StatusEnum {
	/** 已审核 */
	AUDIT("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
