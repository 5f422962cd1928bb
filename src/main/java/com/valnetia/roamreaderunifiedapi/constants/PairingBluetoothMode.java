/*
 * Lists the two Bluetooth pairing methods, legacy PIN or secure simple pairing, each with its
 * byte.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * How a reader pairs over Bluetooth.
 */
public enum PairingBluetoothMode {
	LegacyPin(0x01),
	SecureSimplePairing(0x02);

	private final int value;

	PairingBluetoothMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
