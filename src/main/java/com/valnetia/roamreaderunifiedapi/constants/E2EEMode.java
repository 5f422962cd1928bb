/*
 * Names whether end-to-end encryption is off, in its default setup or custom.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * End-to-end encryption mode of a reader; the reader numbers the constants in this order.
 */
public enum E2EEMode {
	Disabled,
	Default,
	Custom
}
