/*
 * Receives the steps of an audio jack Bluetooth pairing: one confirmation request, then success,
 * failure or not supported.
 */
package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Follows a Bluetooth pairing set up over the audio jack. onPairConfirmation asks the app to
 * compare the two passkeys and answer with confirmPairing.
 */
public interface AudioJackPairingListener {
	void onPairConfirmation(String readerPasskey, String mobileDevicePasskey);

	void onPairSucceeded();

	void onPairFailed();

	void onPairNotSupported();
}
