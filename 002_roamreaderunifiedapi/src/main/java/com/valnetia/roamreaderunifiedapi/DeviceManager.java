package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

/**
 * Definition for all EMV and/or Magnetic Stripe devices supported by the Roam Reader Unified API
 *
 */
public interface DeviceManager
{
	/**
	 * Connection state arrives through the status handler. AutoDetectDeviceManager returns true
	 * from both overloads whatever the outcome.
	 */
	boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler);
	boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler, CalibrationParameters calibrationParams);
	boolean isReady();
	boolean release();

	DeviceType getType();
	DeviceStatus getStatus();

	ConfigurationManager getConfigurationManager();
	TransactionManager getTransactionManager();
	
	/**
	 * Replaces the handler that receives connect, disconnect and error events.
	 */
	void registerDeviceStatusHandler(DeviceStatusHandler statusHandler);
	void requestPairing(AudioJackPairingListener pairListener);
	void startCalibration(Context context, CalibrationListener calibListener);
	void stopCalibration(Context context);
	void confirmPairing(Boolean isMatching);
	
	void searchDevices(Context ctx, SearchListener callback);
	void cancelSearch();
	void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler);
	void updateFirmware(String fileName, DeviceResponseHandler responseHandler);
	void getBatteryStatus(DeviceResponseHandler responseHandler);
	void getDeviceStatistics(DeviceResponseHandler responseHandler);
	

}
