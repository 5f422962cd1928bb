/*
 * Has the same events as AudioJackPairingListener, without extending it; the confirmation and
 * success events also carry the Device.
 */
package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * AudioJackPairingListener that is also given the Bluetooth device being paired.
 */
public interface AudioJackPairingListenerWithDevice {
	void onPairConfirmation(String readerPasskey, String mobileDevicePasskey, Device device);

	void onPairSucceeded(Device device);

	void onPairFailed();

	void onPairNotSupported();
}
