/*
 * Lists the two ways an application is chosen, automatically or by the cardholder, each with the
 * byte getValue returns.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * How the reader selects the application of a chip card.
 */
public enum ApplicationSelectionOption {
	AutomaticSelection(0x00),
	CardholderSelection(0x01);

	private final int value;

	ApplicationSelectionOption(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
