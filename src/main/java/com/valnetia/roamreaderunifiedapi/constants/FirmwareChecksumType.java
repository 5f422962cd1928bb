/*
 * Lists the checksum algorithms for firmware, SHA-1 and SHA-256, with the byte value each takes.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Algorithm of a firmware checksum.
 */
public enum FirmwareChecksumType {
	SHA1(0x01),
	SHA256(0x02);

	private final int value;

	FirmwareChecksumType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
