/*
 * Exposes one shared controller for a card swiper, forwarding settings and commands to a
 * SwiperDriver it owns. createInstance must run first, getInstance then returns that same object,
 * and deleteSwiper releases the driver and clears the shared reference so createInstance can be
 * called again. Each command checks the driver's state before delegating and throws
 * IllegalStateException when that state does not allow it. Debug logging is a static flag shared
 * with the driver.
 */
package com.bbpos.swiper;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class SwiperController {
	/**
	 * Holds the one live controller; set by createInstance and cleared by deleteSwiper.
	 */
	private static SwiperController instance;

	public enum SwiperControllerState {
		STATE_IDLE,
		STATE_WAITING_FOR_DEVICE,
		STATE_RECORDING,
		STATE_DECODING
	}

	public enum DecodeResult{
		DECODE_SUCCESS,
		DECODE_SWIPE_FAIL,
		DECODE_TAP_FAIL,
		DECODE_CRC_ERROR,
		DECODE_COMM_ERROR,
		DECODE_CARD_NOT_SUPPORTED,
		DECODE_UNKNOWN_ERROR
	}

	public interface SwiperStateChangedListener{
		public void onDevicePlugged();
		public void onDeviceUnplugged();
		public void onWaitingForCardSwipe();
		public void onCardSwipeDetected();
		public void onWaitingForDevice();
		public void onNoDeviceDetected();
		public void onDecodeCompleted(HashMap<String,String> data);
		public void onDecodeError(DecodeResult err);
		public void onTimeout();
		public void onInterrupted();
		public void onError(String message);
		public void onSwiperHere(boolean result);
		public void onGetKsnCompleted(String ksn);
	}

	/**
	 * Created in the constructor and set to null by deleteSwiper; most instance methods call it
	 * without a null check.
	 */
	private SwiperDriver driver;

	/**
	 * Static, so the setting outlives deleteSwiper and is handed to each new driver in the
	 * constructor.
	 */
	private static boolean debugLogEnabled = false;
	private static void log(String message) {
		if (debugLogEnabled) {
			Log.d("com.bbpos.swiper.SwiperAPI", message);
		}
	}

	private SwiperController(Context context, SwiperStateChangedListener listener) {
		driver = new SwiperDriver(context, listener);
		SwiperDriver.setDebugEnabled(debugLogEnabled);
	}

	/**
	 * Static synchronized together with getInstance, so two threads cannot both see a null
	 * instance and build two drivers; a second call before deleteSwiper throws instead of
	 * returning the existing controller.
	 */
	public synchronized static SwiperController createInstance(Context context, SwiperStateChangedListener listener) {
		if (context == null) {
			log("[createInstance] IllegalArgumentException: Context is null");
			throw new IllegalArgumentException("Context is null");
		}
		if (listener == null) {
			log("[createInstance] IllegalArgumentException: SwiperStateChangedListener is null");
			throw new IllegalArgumentException("SwiperStateChangedListener is null");
		}

		if (instance == null) {
			log("[createInstance] creating instance...");
			instance = new SwiperController(context, listener);
		} else {
			log("[createInstance] IllegalStateException: Creating multiple instances of shared class SwiperController. Call SwiperController.deleteSwiper() before SwiperController.createInstance()");
			throw new IllegalStateException("Creating multiple instances of shared class SwiperController. Call SwiperController.deleteSwiper() before SwiperController.createInstance()");
		}

		return instance;
	}

	public synchronized static SwiperController getInstance() {
		log("[getInstance]");
		if (instance != null) {
			return instance;
		} else {
			log("[checkInstanceIsCreated] IllegalStateException: SwiperController.createInstance() needs to be called before SwiperController.getInstance()");
			throw new IllegalStateException("SwiperController.createInstance() needs to be called before SwiperController.getInstance()");
		}
	}

	public static String getSwiperAPIVersion() {
		return SwiperController.SWIPER_API_VERSION;
	}

	/**
	 * Static and instance-free, so it can be used before createInstance; the packing itself is
	 * done by SwiperDriver.formatCommand.
	 */
	public static String packEncTrackData(String formatID, String encTrack, String partialTrack) {
		log("[packEncTrackData]");
		return SwiperDriver.formatCommand(formatID, encTrack, partialTrack);
	}

	/**
	 * The shared flag changes even without a driver, but is forwarded to SwiperDriver only while
	 * this controller still holds one.
	 */
	public void setDebugLogEnable(boolean enable) {
		debugLogEnabled = enable;

		if (driver != null) {
			SwiperDriver.setDebugEnabled(enable);
		}
	}

	public boolean isDebugLogEnabled() {
		return debugLogEnabled;
	}

	public void setSwiperStateChangedListener(SwiperStateChangedListener listener) {
		if (listener == null) {
			log("[setSwiperStateChangedListener] IllegalArgumentException: SwiperStateChangedListener is null");
			throw new IllegalArgumentException("SwiperStateChangedListener is null");
		} else if (instance == null || driver == null) {
			log("[setSwiperStateChangedListener] IllegalStateException: SwiperController.createInstance() needs to be called before setSwiperStateChangedListener()");
			throw new IllegalStateException("SwiperController.createInstance() needs to be called before setSwiperStateChangedListener()");
		}

		log("[setSwiperStateChangedListener] input=" + listener);
		// Goes through the shared instance, which is the same driver as this object's field while
		// this controller is the live one.
		instance.driver.setListener(listener);
	}

	/**
	 * The KSN charge-up time is stored as the driver's ksnChargeUpTime, separate from the
	 * swipeChargeUpTime used by getChargeUpTime.
	 */
	public double getKsnChargeUpTime() {
		double result = driver.getKsnChargeUpTime();
		log("[getKsnChargeUpTime] output=" + result);
		return result;
	}

	public void setKsnChargeUpTime(double chargeUpTime) {
		// Zero is accepted; only negative values are rejected.
		if (chargeUpTime < 0) {
			log("[setKsnChargeUpTime] IllegalArgumentException: Invalid change up time, input=" + chargeUpTime);
			throw new IllegalArgumentException("Invalid change up time");
		}

		log("[setKsnChargeUpTime] input=" + chargeUpTime);
		driver.setKsnChargeUpTime(chargeUpTime);
	}

	public double getChargeUpTime() {
		double result = driver.getSwipeChargeUpTime();
		log("[getChargeUpTime] output=" + result);
		return result;
	}

	public void setChargeUpTime(double chargeUpTime) {
		if (chargeUpTime < 0) {
			log("[setChargeUpTime] IllegalArgumentException: Invalid change up time, input=" + chargeUpTime);
			throw new IllegalArgumentException("Invalid change up time");
		}

		log("[setChargeUpTime] input=" + chargeUpTime);
		driver.setSwipeChargeUpTime(chargeUpTime);
	}

	public double getSwipeTimeout() {
		double result = driver.getTimeout();
		log("[getSwipeTimeout] output=" + result);
		return result;
	}

	public void setSwipeTimeout(double timeout) {
		// Accepts -1.0 up to just below zero and any positive value: -1.0 and 5 pass, while 0 and
		// -2 throw.
		if (timeout < -1.0 || timeout == 0) {
			log("[setSwipeTimeout] IllegalArgumentException: Invalid change up time, input=" + timeout);
			throw new IllegalArgumentException("Invalid timeout value");
		}

		log("[setSwipeTimeout] input=" + timeout);
		driver.setTimeout(timeout);
	}

	public boolean isFskRequired() {
		boolean result = driver.isFskRequired();
		log("[isFskRequired] output=" + result);
		return result;
	}

	public void setFskRequired(boolean enable) {
		log("[setFskRequired] input=" + enable);
		driver.setFskRequired(enable);
	}

	public void getSwiperKsn() {
		// Like startSwiper, a KSN read is also allowed while waiting for a device, whereas the
		// firmware and presence checks below demand strict IDLE.
		if (driver.getState() != SwiperControllerState.STATE_IDLE && driver.getState() != SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
			log("[getSwiperKsn] IllegalStateException: SwiperController is not in IDLE state");
			throw new IllegalStateException("SwiperController is not in IDLE state");
		}
		
		// checkVolumeControl runs on every call, even with logging off, because the string is
		// built before log tests the flag.
		log("[getSwiperKsn] isVolumeWarningAccepted? " + (driver.checkVolumeControl()?"YES":"NO"));
		log("[getSwiperKsn] starting...");
		driver.startGetKsn();
	}

	public void startSwiper() {
		if (driver.getState() != SwiperControllerState.STATE_IDLE && driver.getState() != SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
			log("[startSwiper] IllegalStateException: SwiperController is not in IDLE state");
			throw new IllegalStateException("SwiperController is not in IDLE state");
		}
		
		log("[startSwiper] isVolumeWarningAccepted? " + (driver.checkVolumeControl()?"YES":"NO"));
		log("[startSwiper] starting...");
		driver.startEnableSwipe();
	}

	public void stopSwiper() {
		// The reverse of the start checks: stopping is allowed in any state except IDLE, where it
		// throws.
		if (driver.getState() != SwiperControllerState.STATE_IDLE) {
			log("[stopSwiper]");
			driver.stop();
		} else {
			log("[stopSwiper] IllegalStateException: SwiperController is stopped");
			throw new IllegalStateException("SwiperController is stopped");
		}
	}

	/**
	 * Does no state check or stop first; afterwards this object's driver-based methods rely on a
	 * null driver, so a new controller must come from createInstance.
	 */
	public void deleteSwiper() {
		log("[deleteSwiper] releasing resources...");
		driver.release();
		log("[deleteSwiper] stopping audio recorder...");
		log("[deleteSwiper] releasing routing change listener...");
		driver = null;
		instance = null;
		log("[deleteSwiper] completed!");
	}

	public SwiperControllerState getSwiperControllerState() {
		SwiperControllerState result = driver.getState();
		log("[getSwiperControllerState] output=" + result.name());
		return result;
	}

	public boolean isDevicePresent() {
		boolean result = driver.isHeadsetPluggedIn();
		log("[isDevicePresent] detect if swiper/headset is plugged: " + result);
		return result;
	}

	public boolean detectDeviceChange() {
		boolean result = driver.isDetectDeviceChange();
		log("[isDevicePresent] enable onDevicePlugged/onDeviceUnplugged: " + result);
		return result;
	}

	public void setDetectDeviceChange(boolean enable) {
		log("[setDetectDeviceChange] enable onDevicePlugged/onDeviceUnplugged: " + enable);
		driver.setDetectDeviceChange(enable);
	}

	public String getSwiperFirmwareVersion() {
		if (driver.getState() != SwiperControllerState.STATE_IDLE) {
			log("[getSwiperFirmwareVersion] IllegalStateException: SwiperController is not in IDLE state");
			throw new IllegalStateException("SwiperController is not in IDLE state");
		}
		
		log("[getSwiperFirmwareVersion] isVolumeWarningAccepted? " + (driver.checkVolumeControl()?"YES":"NO"));
		log("[getSwiperFirmwareVersion] starting...");
		// The driver's result is returned directly, so this call returns only once
		// getFirmwareVersion does.
		String result = driver.getFirmwareVersion();
		log("[getSwiperFirmwareVersion] output=" + result);
		return result;
	}
	
	public void isSwiperHere() {
		if (driver.getState() != SwiperControllerState.STATE_IDLE) {
			log("[isSwiperHere] IllegalStateException: SwiperController is not in IDLE state");
			throw new IllegalStateException("SwiperController is not in IDLE state");
		}
		
		log("[isSwiperHere] isVolumeWarningAccepted? " + (driver.checkVolumeControl()?"YES":"NO"));
		log("[isSwiperHere] starting...");
		driver.startSwiperHereCheck();
	}
	
	public void setDeviceSettings(String settings) {
		try {
			log("[setDeviceSettings] input=" + settings);
			driver.setDeviceSettings(settings);
		} catch (IllegalArgumentException e) {
			log("[isSwiperHere] IllegalArgumentException: " + e.getMessage());
			// A new exception carries only the message, so the driver's original stack trace is
			// not kept.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Returned by getSwiperAPIVersion; protected, so subclasses and this package can read it too.
	 */
	protected static final String SWIPER_API_VERSION = "4.3.13";
}
