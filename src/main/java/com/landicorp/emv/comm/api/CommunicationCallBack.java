/*
 * BluetoothManager delivers these on one thread, in order: onSendOK, any onProgress calls, then
 * onReceive, or onTimeout or onError instead.
 */
package com.landicorp.emv.comm.api;

/**
 * Events of an exchange with the device.
 */
public interface CommunicationCallBack {
	/**
	 * The request reached the device.
	 */
	void onSendOK();

	/**
	 * An intermediate message of the device, before its answer.
	 */
	void onProgress(byte[] data);

	/**
	 * The device's answer.
	 */
	void onReceive(byte[] data);

	/**
	 * No answer within the exchange's timeout.
	 */
	void onTimeout();

	void onError(int code, String description);
}
