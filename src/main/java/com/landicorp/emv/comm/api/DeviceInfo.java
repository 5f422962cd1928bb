/*
 * Immutable pair of a device's name and identifier, set once by the constructor and only read
 * afterwards through the two getters.
 */
package com.landicorp.emv.comm.api;

/**
 * A device found by a search or bonded: its name and its identifier (the Bluetooth address).
 */
public class DeviceInfo {
	private final String mName;
	private final String mIdentifier;

	public DeviceInfo(String name, String identifier) {
		mName = name;
		mIdentifier = identifier;
	}

	public String getName() {
		return mName;
	}

	public String getIdentifier() {
		return mIdentifier;
	}
}
