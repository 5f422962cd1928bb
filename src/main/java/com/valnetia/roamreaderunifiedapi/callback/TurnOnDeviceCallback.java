/*
 * Ends a turn-on request with success, a failure text, or not supported.
 */
package com.valnetia.roamreaderunifiedapi.callback;

public interface TurnOnDeviceCallback {
	void success();

	void failed(String error);

	void notSupported();
}
