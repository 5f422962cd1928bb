/*
 * Lists the character sets for display text, each with the byte the reader takes, read through
 * getValue.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Character set of text sent to a reader's display.
 */
public enum DisplayTextCharset {
	ASCII(0x00),
	ISO8859_1(0x01),
	EMVL9(0x02);

	private final int value;

	DisplayTextCharset(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
