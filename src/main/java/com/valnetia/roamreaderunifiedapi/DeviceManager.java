/*
 * Declares the operations a reader manager offers: connecting through several initialize
 * overloads, reporting type, status and link, handing out the configuration and transaction
 * managers, audio-jack pairing and calibration, device search, firmware update, battery and
 * statistics queries, and release. Methods that return void and take a handler, listener or
 * callback deliver their outcome through it. Several operations come in start and stop pairs:
 * calibration, search, initialization and firmware update. RoamReaderUnifiedAPI hands out
 * implementations by device type, and AutoDetectDeviceManager implements it across several types.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

import java.io.IOException;
import java.util.List;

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

	/**
	 * A caller that keeps this reference after auto-detection switches device still reaches the
	 * earlier device, so fetch it again after a switch.
	 */
	ConfigurationManager getConfigurationManager();
	TransactionManager getTransactionManager();
	
	/**
	 * Replaces the handler that receives connect, disconnect and error events.
	 */
	void registerDeviceStatusHandler(DeviceStatusHandler statusHandler);
	/**
	 * Differs from the later overload only in the listener type; the later one takes an
	 * AudioJackPairingListenerWithDevice.
	 */
	void requestPairing(AudioJackPairingListener pairListener);
	void startCalibration(Context context, CalibrationListener calibListener);
	void stopCalibration(Context context);
	void confirmPairing(Boolean isMatching);
	
	void searchDevices(Context ctx, SearchListener callback);
	/**
	 * Stops a search started by any searchDevices overload.
	 */
	void cancelSearch();
	void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler);
	void updateFirmware(String fileName, DeviceResponseHandler responseHandler);
	void getBatteryStatus(DeviceResponseHandler responseHandler);
	void getDeviceStatistics(DeviceResponseHandler responseHandler);

	/**
	 * noDelay is a primitive boolean here, while the LedPairingCallback overload takes a boxed
	 * Boolean; the extra callback parameter keeps the two apart.
	 */
	boolean initialize(Context context, boolean noDelay, DeviceStatusHandler deviceStatusHandler);
	boolean initialize(Context context, boolean noDelay, int connectionTimeout, DeviceStatusHandler deviceStatusHandler);
	/**
	 * jsonFile is the text of a JSON profile whose DOLs the device expects from then on.
	 */
	boolean initialize(Context context, boolean noDelay, int connectionTimeout, String jsonFile, DeviceStatusHandler deviceStatusHandler) throws IOException;
	boolean initialize(Context context, Boolean noDelay, DeviceStatusHandler deviceStatusHandler, LedPairingCallback ledPairingCallback);
	/**
	 * Counterpart to the initialize overloads.
	 */
	void stopInitialization();
	/**
	 * Like release(); handler.done() is called once the device is closed.
	 */
	void release(ReleaseHandler handler);
	void requestPairing(AudioJackPairingListenerWithDevice pairListener);
	void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback turnOnDeviceCallback);
	CommunicationType getActiveCommunicationType();

	/**
	 * Each searchDevices overload adds one filter to the one before it: whether to include bonded
	 * devices, then scan time in milliseconds, then a minimum and maximum signal strength, then
	 * the communication types to scan.
	 */
	void searchDevices(Context ctx, Boolean includeBondedDevices, SearchListener callback);
	void searchDevices(Context ctx, Boolean includeBondedDevices, Long scanTimeInMilliseconds, SearchListener callback);
	void searchDevices(Context ctx, Boolean includeBondedDevices, Long scanTimeInMilliseconds, Short minimumSignalStrength, Short maximumSignalStrength, SearchListener callback);
	void searchDevices(Context ctx, Boolean includeBondedDevices, Long scanTimeInMilliseconds, Short minimumSignalStrength, Short maximumSignalStrength, List<CommunicationType> communicationTypes, SearchListener callback);
	/**
	 * The bonded Bluetooth devices whose name holds searchedName, under Parameter.RawResponse.
	 */
	void getAlreadyPairedDevices(Context context, String searchedName, DeviceResponseHandler responseHandler);

	/**
	 * Adds a retry count to the two-argument updateFirmware.
	 */
	void updateFirmware(String fileName, Integer retryCount, DeviceResponseHandler responseHandler);
	/**
	 * Counterpart to both updateFirmware overloads.
	 */
	void cancelFirmwareUpdate();
	void getBatteryLevelWithChargingStatus(DeviceResponseHandler responseHandler);
	

}
