/*
 * Names the two answer forms of an APDU exchange and the byte value the reader takes for each.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * How an APDU exchange answers: the response data alone, or with the card's status word.
 */
public enum APDUResponseType {
	Data(0x00),
	DataWithStatusWord(0x01);

	private final int value;

	APDUResponseType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
