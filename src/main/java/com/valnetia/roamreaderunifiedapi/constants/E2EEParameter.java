/*
 * Ties each end-to-end encryption setting to the enum that holds its values, so a number from the
 * reader becomes a constant of that enum.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The settings of a reader's end-to-end encryption, in the order the reader lists their numbers
 * ("1;0;2;..."). Each number is the position of the constant in the setting's enum.
 */
public enum E2EEParameter {
	Mode(E2EEMode.class),
	EndPanEncryption(EndPanEncryptionType.class),
	Encryption(EncryptionType.class),
	Padding(PaddingType.class),
	MsrFormat(MSRFormat.class),
	EmvFormat(EMVFormat.class);

	private final Class<? extends Enum<?>> type;

	E2EEParameter(Class<? extends Enum<?>> type) {
		this.type = type;
	}

	/**
	 * The setting's constant numbered value; throws ArrayIndexOutOfBoundsException when there is
	 * none.
	 */
	public Enum<?> getEnumValue(int value) {
		// Indexes the constants in declaration order: Mode with 1 gives E2EEMode.Default, and
		// Encryption with 2 gives AES256. Reordering any of these enums changes what a number
		// means.
		return type.getEnumConstants()[value];
	}
}
