/*
 * Lists how value added services combine with payment in a contactless read, each with its byte
 * value.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Value added services mode of a contactless read.
 */
public enum VasMode {
	VasOnly(0x00),
	VasAndPayment(0x01),
	VasOrPayment(0x02),
	PaymentOnly(0x03);

	private final int value;

	VasMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
