/*
 * Turns the reader's one-byte value added services result into a named outcome.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Outcome of a value added services read, as the reader reports it in one byte.
 */
public enum VasResponseCode {
	Success(0x00),
	DataNotFound(0x01),
	DataNotActivated(0x02),
	UserIntervention(0x03),
	Unknown(0xFF);

	private final int value;

	VasResponseCode(int value) {
		this.value = value;
	}

	/**
	 * The code for a byte; Unknown for a byte that has none.
	 */
	public static VasResponseCode getEnum(byte value) {
		for (VasResponseCode code : values()) {
			// Masking turns the signed byte into 0..255, so (byte) 0xFF compares as 255; 0x03
			// gives UserIntervention.
			if (code.value == (value & 0xFF)) {
				return code;
			}
		}
		return Unknown;
	}
}
