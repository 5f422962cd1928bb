/*
 * Lists the MAC algorithms ANSI X9.9, ANSI X9.19 and CMAC, with the byte value each is sent as.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Algorithm of a MAC computed or verified by the reader.
 */
public enum MacAlgorithm {
	ANSIX9_9(0x01),
	ANSIX9_19(0x02),
	CMAC(0x03);

	private final int value;

	MacAlgorithm(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
