/*
 * Names the three results a command can end with.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ResponseCode {
	Success,
	Error,
	/**
	 * The reader took the command and waits for more (status 63F2), as between the slices of a
	 * JSON provisioning.
	 */
	Suspended
}
