/*
 * Lists the firmware components (application, EMV kernel, contactless kernel and bootloader), each
 * with the byte value getValue returns.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Part of a reader's firmware.
 */
public enum FirmwareComponentType {
	Application(0x01),
	EmvKernel(0x02),
	ContactlessKernel(0x03),
	Bootloader(0x04);

	private final int value;

	FirmwareComponentType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
