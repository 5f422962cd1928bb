/*
 * Receives open and close outcomes. BaseCommunicationManager wraps each one so that its device
 * status is updated before the caller hears.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;

/**
 * Outcome of opening and closing a device. Called on the adapter's own thread.
 */
public interface ConnectionCallback {
	void onOpenSuccess();

	/**
	 * deviceStatus tells why: OPEN_DEVICE_FAILED, or OPEN_DEVICE_CANCELLED after cancelOpen.
	 */
	void onOpenError(DeviceStatus deviceStatus);

	/**
	 * The device is closed: by close, with its message, or because the transport lost it, with a
	 * message that says why.
	 */
	void onClose(String message);
}
