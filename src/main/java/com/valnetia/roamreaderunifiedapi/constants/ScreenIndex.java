/*
 * Lists the screens a reader can be asked to show, from welcome to approved or declined, each with
 * its byte.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Screens a reader holds and shows on request.
 */
public enum ScreenIndex {
	Welcome(0x01),
	PresentCard(0x02),
	RemoveCard(0x03),
	Processing(0x04),
	Approved(0x05),
	Declined(0x06);

	private final int value;

	ScreenIndex(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
