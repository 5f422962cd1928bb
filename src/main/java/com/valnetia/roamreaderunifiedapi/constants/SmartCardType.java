/*
 * Lists the two smart card slots, ICC and SAM, with the byte value for each.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Smart card slot of a reader.
 */
public enum SmartCardType {
	ICC(0x01),
	SAM(0x02);

	private final int value;

	SmartCardType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
