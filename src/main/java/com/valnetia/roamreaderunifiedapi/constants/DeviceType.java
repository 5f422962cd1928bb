/*
 * Lists the supported reader models with the display names used for devices and for matching the
 * hardware type a reader reports.
 */
package com.valnetia.roamreaderunifiedapi.constants;

import java.util.Locale;

public enum DeviceType {
	G2x("G2x"),
	G4x("G4x"),
	RP100x("RP100x"),
	RP170c("RP170c"),
	RP350x("RP350x"),
	RP450c("RP450c"),
	RP750x("RP750x"),
	MOBYTAP("MobyTap");

	private final String displayName;

	DeviceType(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Whether a hardware type read from a reader (ReaderVersionInfo) names this type: it starts
	 * with the display name, case ignored, so "RP450C" and "RP450c-BT" match RP450c.
	 */
	public boolean matchesHardwareType(String hardwareType) {
		// Null gives false. Locale.ROOT keeps upper-casing independent of the default locale.
		// Because only a prefix is checked, "RP450" alone does not match RP450c.
		return hardwareType != null
				&& hardwareType.trim().toUpperCase(Locale.ROOT).startsWith(displayName.toUpperCase(Locale.ROOT));
	}
}
