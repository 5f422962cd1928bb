/*
 * Names the states of opening a reader, from closed through opening to success, failure or
 * cancellation.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Connection state of a reader, as the communication manager tracks it.
 */
public enum DeviceStatus {
	CLOSED,
	OPENING,
	OPEN_DEVICE_SUCCESS,
	OPEN_DEVICE_FAILED,
	OPEN_DEVICE_CANCELLED
}
