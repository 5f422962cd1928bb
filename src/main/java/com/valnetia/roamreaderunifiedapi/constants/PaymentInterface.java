/*
 * Lists the two card interfaces of a reader, ICC and PICC, each with the byte value getValue
 * returns.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Card interface of a reader.
 */
public enum PaymentInterface {
	ICC(0x01),
	PICC(0x02);

	private final int value;

	PaymentInterface(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
