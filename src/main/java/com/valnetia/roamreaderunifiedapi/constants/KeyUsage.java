/*
 * Lists what a session key serves for, PIN encryption, data encryption or MAC generation, each
 * with a byte.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Use of a session key.
 */
public enum KeyUsage {
	PINEncryption(0x01),
	DataEncryption(0x02),
	MACGeneration(0x03);

	private final int value;

	KeyUsage(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
