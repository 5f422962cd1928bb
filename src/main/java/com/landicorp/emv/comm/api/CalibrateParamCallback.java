/*
 * Reports a calibration run: fractional progress and text while it searches, then the result with
 * the settings found.
 */
package com.landicorp.emv.comm.api;

/**
 * Events of calibrateCommParameter.
 */
public interface CalibrateParamCallback {
	/**
	 * @param progress
	 * 0..1
	 */
	void onProgress(double progress);

	void onInformation(String information);

	/**
	 * @param result
	 * 0 when param holds settings that passed
	 */
	void onComplete(int result, CommParameter param);
}
