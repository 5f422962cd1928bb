/*
 * Told only that LED pairing is not supported.
 */
package com.valnetia.roamreaderunifiedapi.callback;

public interface LedPairingCallback {
	void notSupported();
}
