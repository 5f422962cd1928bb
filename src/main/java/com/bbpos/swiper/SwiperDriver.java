/*
 * Drives an audio-jack card reader and turns its results into SwiperStateChangedListener
 * callbacks. Public start methods check the shared state field and the jack, then startRecording
 * builds an AudioSwipeReader with the current charge-up time, timeout and settings. The reader
 * runs either on the calling thread, for commands whose result is returned directly, or on its own
 * thread. While it runs it posts status messages to MessageHandler on the main looper, which maps
 * each status to a callback and usually returns state to idle. HeadsetReceiver follows jack
 * broadcasts to raise plug callbacks and to stop a running reader.
 */
package com.bbpos.swiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.HashMap;

final class SwiperDriver {
	/**
	 * Loaded in the constructor and handed to every reader; startRecording reloads it only when it
	 * is null, and setDeviceSettings replaces its contents.
	 */
	private SwiperSettings settings;
	/**
	 * Set only for commands that run on a background thread; stopRecorder joins it while it is
	 * alive.
	 */
	private Thread recorderThread;
	/**
	 * The most recently built reader, kept so that stopRecorder can interrupt it.
	 */
	private AudioSwipeReader activeRecorder;
	private HeadsetReceiver receiver;
	private Context context;
	/**
	 * Moves from IDLE to WAITING_FOR_DEVICE to RECORDING and back to IDLE; the start methods read
	 * it to refuse a second command while one is pending or running.
	 */
	private SwiperController.SwiperControllerState state = SwiperController.SwiperControllerState.STATE_IDLE;
	private SwiperController.SwiperStateChangedListener listener;
	/**
	 * Gates only the onDevicePlugged and onDeviceUnplugged callbacks; unplug still stops recording
	 * when it is off.
	 */
	private boolean detectDeviceChange = false;
	/**
	 * Last plug-with-microphone state seen by the receiver, compared against each new broadcast to
	 * detect a change.
	 */
	private boolean headsetWithMic = false;
	/**
	 * Set by ACTION_AUDIO_BECOMING_NOISY and cleared by the next HEADSET_PLUG broadcast; while it
	 * is set, isHeadsetPluggedIn reports no device.
	 */
	private boolean noisy = false;
	/**
	 * Defaults for these three values are assigned in the constructor, and each reader receives
	 * them when it is created.
	 */
	private double ksnChargeUpTime;
	private double swipeChargeUpTime;
	private double timeout;
	private boolean fskRequired;
	/**
	 * Bound to the main looper, so listener callbacks run on the main thread even when the reader
	 * posts from its own thread.
	 */
	private MessageHandler handler = new MessageHandler(this);

	/**
	 * Static, so one setting applies to every driver instance.
	 */
	private static boolean debugEnabled = true;
	static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	private static void logDebug(String debugMessage) {
		if (debugEnabled) {
			Log.d("com.bbpos.swiper.SwiperAPI", "[Listener] " + debugMessage);
		}
	}

	/**
	 * Created and registered by registerHeadsetReceiver for both HEADSET_PLUG and
	 * AUDIO_BECOMING_NOISY, and unregistered by release.
	 */
	final class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context c, Intent intent) {
			// a plugged headset only counts as the device when it
			// also reports a microphone
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				noisy = true;
				stopRecorder();
			}
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				noisy = false;
				// For HEADSET_PLUG, extra "state" is 1 when plugged and "microphone" is 1 when the
				// headset has a mic.
				boolean plug = (intent.getExtras().getInt("state") == 1);
				boolean mic = (intent.getExtras().getInt("microphone") == 1);

				boolean plugged = plug && mic;
				// Acts only on a change. Registration also delivers the last sticky HEADSET_PLUG
				// right away, which only syncs headsetWithMic while detectDeviceChange is off.
				if (plugged == headsetWithMic) {
					return;
				}
				headsetWithMic = plugged;

				if (plugged) {
					logDebug("onDevicePlugged()");
					if (detectDeviceChange) {
						if (listener != null) {
							listener.onDevicePlugged();
						} else {
							logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
						}
					}
				} else {
					logDebug("onDeviceUnplugged()");
					if (detectDeviceChange) {
						if (listener != null) {
							listener.onDeviceUnplugged();
						} else {
							logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
						}
					}
					// Stops recording on unplug even when detectDeviceChange is off.
					stopRecorder();
				}
			}
		}
	}

	/**
	 * Holds the driver through a WeakReference, so a queued message does not keep it reachable; a
	 * message that arrives after the driver is gone is dropped.
	 */
	static final class MessageHandler extends Handler {
		private WeakReference<SwiperDriver> outerRef;
		/**
		 * Cache indexed by ReaderStatus ordinal; a status never assigned here keeps the value 0
		 * and falls to the default case.
		 */
		private static int[] switchTable;

		MessageHandler(SwiperDriver outer) {
			super(Looper.getMainLooper());
			this.outerRef = new WeakReference<SwiperDriver>(outer);
		}

		// maps each reader status to the case number used in handleMessage
		private static int[] getSwitchTable() {
			// Built on first use and reused afterwards.
			if (MessageHandler.switchTable != null) {
				return MessageHandler.switchTable;
			}
			final int[] table;
			(table = new int[AudioSwipeReader.ReaderStatus.values().length])[AudioSwipeReader.ReaderStatus.CARD_SWIPE_DETECTED
					.ordinal()] = 15;
			table[AudioSwipeReader.ReaderStatus.DECODE_BATTERY_VOLTAGE_FAIL
					.ordinal()] = 24;
			table[AudioSwipeReader.ReaderStatus.DECODE_BATTERY_VOLTAGE_SUCCESS
					.ordinal()] = 19;
			table[AudioSwipeReader.ReaderStatus.DECODE_CARD_FAIL
					.ordinal()] = 26;
			table[AudioSwipeReader.ReaderStatus.DECODE_CARD_SUCCESS
					.ordinal()] = 21;
			table[AudioSwipeReader.ReaderStatus.DECODE_FIRMWARE_VERSION_FAIL
					.ordinal()] = 23;
			table[AudioSwipeReader.ReaderStatus.DECODE_FIRMWARE_VERSION_SUCCESS
					.ordinal()] = 18;
			table[AudioSwipeReader.ReaderStatus.DECODE_KSN_FAIL
					.ordinal()] = 25;
			table[AudioSwipeReader.ReaderStatus.DECODE_KSN_SUCCESS
					.ordinal()] = 20;
			table[AudioSwipeReader.ReaderStatus.DECODE_SET_FID_ACK_FAIL
					.ordinal()] = 22;
			table[AudioSwipeReader.ReaderStatus.DECODE_SET_FID_ACK_SUCCESS
					.ordinal()] = 17;
			table[AudioSwipeReader.ReaderStatus.ERROR.ordinal()] = 3;
			table[AudioSwipeReader.ReaderStatus.FAIL_TO_START
					.ordinal()] = 2;
			table[AudioSwipeReader.ReaderStatus.IDLE.ordinal()] = 1;
			table[AudioSwipeReader.ReaderStatus.INTERRUPTED
					.ordinal()] = 4;
			table[AudioSwipeReader.ReaderStatus.NO_BATTERY_VOLTAGE_DETECTED
					.ordinal()] = 8;
			table[AudioSwipeReader.ReaderStatus.NO_DEVICES_DETECTED
					.ordinal()] = 6;
			table[AudioSwipeReader.ReaderStatus.NO_FIRMWARE_VERSION_DETECTED
					.ordinal()] = 7;
			table[AudioSwipeReader.ReaderStatus.NO_KSN_DETECTED
					.ordinal()] = 9;
			table[AudioSwipeReader.ReaderStatus.NO_SWIPER_DETECTED
					.ordinal()] = 10;
			table[AudioSwipeReader.ReaderStatus.RECORDING_CARD
					.ordinal()] = 14;
			table[AudioSwipeReader.ReaderStatus.RECORDING_INFO
					.ordinal()] = 12;
			table[AudioSwipeReader.ReaderStatus.RECORDING_KSN
					.ordinal()] = 13;
			table[AudioSwipeReader.ReaderStatus.SET_FID_FAILED
					.ordinal()] = 11;
			table[AudioSwipeReader.ReaderStatus.SWIPER_OUTPUT_DETECTED
					.ordinal()] = 16;
			table[AudioSwipeReader.ReaderStatus.TIMEOUT
					.ordinal()] = 5;
			return MessageHandler.switchTable = table;
		}

		@Override
		public final void handleMessage(Message msg) {
			final SwiperDriver outer;
			if ((outer = this.outerRef.get()) == null) {
				return;
			}
			// Only messages whose what is 2 are handled; any other message is ignored.
			if (msg.what == 2) {
				// arg1 carries a ReaderStatus ordinal. For example, TIMEOUT maps to 5, which sets
				// IDLE and calls onTimeout.
				switch (getSwitchTable()[msg.arg1]) {
				case 2:
				// FAIL_TO_START and ERROR both carry their error text as msg.obj.
				case 3: {
					outer.notifyError((String) msg.obj);
					break;
				}
				case 5: {
					outer.state = SwiperController.SwiperControllerState.STATE_IDLE;
					logDebug("onTimeout()");
					if (outer.listener != null) {
						outer.listener.onTimeout();
						break;
					}
					logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				}
				case 9: {
					outer.notifyError("Failed to get KSN");
					break;
				}
				// DECODE_KSN_FAIL and DECODE_CARD_FAIL carry a HashMap whose "decoderResult" entry
				// holds the DecodeResult passed to onDecodeError.
				case 25:
				case 26: {
					HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
					SwiperController.DecodeResult decodeResult = (SwiperController.DecodeResult) hashMap
							.get("decoderResult");
					outer.state = SwiperController.SwiperControllerState.STATE_IDLE;
					logDebug("onDecodeError() decoderResult="
							+ decodeResult.name());
					if (outer.listener != null) {
						outer.listener.onDecodeError(decodeResult);
						break;
					}
					logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				}
				case 20: {
					outer.state = SwiperController.SwiperControllerState.STATE_IDLE;
					logDebug("onGetKsnCompleted()");
					if (outer.listener != null) {
						// For DECODE_KSN_SUCCESS, msg.obj is the KSN string.
						outer.listener.onGetKsnCompleted((String) msg.obj);
						break;
					}
					logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				}
				case 21: {
					outer.state = SwiperController.SwiperControllerState.STATE_IDLE;
					logDebug("onDecodeCardCompleted()");
					if (outer.listener != null) {
						// For DECODE_CARD_SUCCESS, the whole decoded map is passed to the listener
						// unchanged.
						outer.listener.onDecodeCompleted((HashMap) msg.obj);
						break;
					}
					logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				}
				// Firmware, format-id and related statuses only reset state; their values reach
				// the caller through the synchronous path in startRecording.
				case 18: {
					logDebug("onGetInfoCompleted()");
					outer.state = SwiperController.SwiperControllerState.STATE_IDLE;
					break;
				}
				case 22: {
					logDebug("onGetInfoCompleted()");
					outer.state = SwiperController.SwiperControllerState.STATE_IDLE;
					break;
				}
				case 23: {
					logDebug("onGetInfoCompleted()");
					outer.state = SwiperController.SwiperControllerState.STATE_IDLE;
					break;
				}
				case 17: {
					logDebug("onGetInfoCompleted()");
					outer.state = SwiperController.SwiperControllerState.STATE_IDLE;
					break;
				}
				case 10: {
					outer.state = SwiperController.SwiperControllerState.STATE_IDLE;
					logDebug("onSwiperHere(): output=" + false);
					if (outer.listener != null) {
						outer.listener.onSwiperHere(false);
						break;
					}
					logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				}
				// NO_FIRMWARE_VERSION_DETECTED and SET_FID_FAILED also only reset state and raise
				// no callback.
				case 7:
				case 11: {
					logDebug("onGetInfoCompleted()");
					outer.state = SwiperController.SwiperControllerState.STATE_IDLE;
					break;
				}
				case 16: {
					outer.state = SwiperController.SwiperControllerState.STATE_IDLE;
					logDebug("onSwiperHere(): output=" + true);
					if (outer.listener != null) {
						outer.listener.onSwiperHere(true);
						break;
					}
					logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				}
				// NO_DEVICES_DETECTED goes through notifyNoDevice, which both resets state and
				// calls onNoDeviceDetected.
				case 6: {
					outer.notifyNoDevice();
					break;
				}
				// Swipe-detected and waiting-for-swipe statuses leave state unchanged, so it stays
				// RECORDING until a final status arrives.
				case 15: {
					logDebug("onCardSwipeDetected()");
					if (outer.listener != null) {
						outer.listener.onCardSwipeDetected();
						break;
					}
					logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				}
				case 14: {
					logDebug("onWaitingForCardSwipe()...");
					if (outer.listener != null) {
						outer.listener.onWaitingForCardSwipe();
						break;
					}
					logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				}
				case 4: {
					outer.state = SwiperController.SwiperControllerState.STATE_IDLE;
					if (outer.listener != null) {
						logDebug("onInterrupted()");
						outer.listener.onInterrupted();
						break;
					}
					logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				}
				// Reached by IDLE, NO_BATTERY_VOLTAGE_DETECTED, RECORDING_INFO, RECORDING_KSN and
				// both battery-voltage decode statuses, none of which has a case.
				default:
					break;
				}
			}
		}
	}

	/**
	 * Registers the jack receiver and calls checkVolumeControl, whose result is discarded, so
	 * constructing a driver briefly sets the music stream to maximum volume and back.
	 */
	public SwiperDriver(Context context,
			SwiperController.SwiperStateChangedListener listener) {
		this.state = SwiperController.SwiperControllerState.STATE_IDLE;
		this.context = context;
		this.listener = listener;
		detectDeviceChange = false;
		headsetWithMic = false;
		noisy = false;
		ksnChargeUpTime = 0.6;
		swipeChargeUpTime = 0.6;
		timeout = 120.0;
		fskRequired = true;
		registerHeadsetReceiver();
		checkVolumeControl();

		settings = new SwiperSettings();
		try {
			// A failure is only logged. settings stays non-null, so startRecording will not reload
			// it.
			settings.loadDefaultSettings();
		} catch (Exception e) {
			logDebug("error at setting phone settings");
		}
	}

	/**
	 * Does nothing while a receiver is held; release clears the field, so the next startRecording
	 * registers again.
	 */
	private void registerHeadsetReceiver() {
		if (receiver == null) {
			receiver = new HeadsetReceiver();
			IntentFilter headsetFilter = new IntentFilter();
			headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			headsetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			context.registerReceiver(receiver, headsetFilter);
		}
	}

	/**
	 * Null arguments become empty strings. A format id that parses to 1 gives "$01$" + encTrack.
	 * Otherwise the id is padded to two digits, so formatId "2", partialTrack "AB" and encTrack
	 * "0A0B" give "$02AB$" followed by the Base64 of bytes 0x0A, 0x0B. Any exception, such as a
	 * non-numeric or empty formatId, returns "".
	 */
	static String formatCommand(String formatId, String encTrack,
			String partialTrack) {
		if (formatId == null)
			formatId = "";
		if (encTrack == null)
			encTrack = "";
		if (partialTrack == null)
			partialTrack = "";

		String packed = "";
		try {
			// "1" and "01" both take this path, which sends encTrack as is, with no Base64 and
			// no partialTrack.
			if (Integer.parseInt(formatId) == 1) {
				packed = "$01$" + encTrack;
			} else {
				packed = "$"
						+ new DecimalFormat("00").format(Integer
								.parseInt(formatId))
						+ partialTrack
						+ "$"
						+ new String(Base64Coder.encode(hexToBytes(encTrack)));
			}
		} catch (Exception e) {
			return "";
		}
		return packed;
	}

	/**
	 * Each pair of hex digits forms one byte, with the first digit as the high nibble: "1F" gives
	 * (1 << 4) + 15 = 31. An odd-length string makes charAt(i + 1) throw, which formatCommand
	 * turns into "".
	 */
	private static byte[] hexToBytes(String hexStr) {
		byte[] bytes = new byte[hexStr.length() / 2];
		for (int i = 0; i < hexStr.length(); i += 2) {
			bytes[i / 2] = (byte) ((Character.digit(hexStr.charAt(i), 16) << 4) + Character
					.digit(hexStr.charAt(i + 1), 16));
		}
		return bytes;
	}

	/**
	 * Proceeds only when the caller has already set WAITING_FOR_DEVICE. It returns the command's
	 * result for the three synchronous commands and null otherwise, including when state does not
	 * match or the reader fails to start.
	 */
	private Object startRecording(SwiperCommand.Command2 cmd, String commandData) {
		// Re-registers the receiver in case release cleared it since construction.
		registerHeadsetReceiver();

		Object output = null;

		if (state == SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
			if (settings == null) {
				settings = new SwiperSettings();
				try {
					settings.loadDefaultSettings();
				} catch (Exception e) {
					notifyError("Failed to start recorder.");
					return null;
				}
			}

			boolean isSwipe = false;
			if (cmd == SwiperCommand.Command2.ENABLE_SWIPE) {
				isSwipe = true;
			}
			// ENABLE_SWIPE uses the swipe charge-up time; every other command uses the KSN
			// charge-up time.
			double chargeUpTime = (isSwipe ? swipeChargeUpTime : ksnChargeUpTime);
			// Nexus 9 needs twice the normal charge-up time for non-swipe commands
			if (Build.MODEL.contains("Nexus 9")) {
				if (cmd != SwiperCommand.Command2.ENABLE_SWIPE) {
					chargeUpTime *= 2;
				}
			}
			// The reader gets the handler so that it can post its status messages back to the main
			// looper.
			activeRecorder = new AudioSwipeReader(context, handler, cmd,
					fskRequired, chargeUpTime, timeout, commandData, settings);

			if (activeRecorder == null) {
				notifyError("Failed to start recorder.");
				return null;
			} else {
				// Set before the reader runs, so start calls made while it is running see
				// RECORDING and do nothing.
				state = SwiperController.SwiperControllerState.STATE_RECORDING;

				// These three commands block the caller inside execute and then read their result
				// straight from the reader.
				if (cmd == SwiperCommand.Command2.GET_FIRMWARE_VERSION) {
					activeRecorder.execute();
					output = activeRecorder.getFirmwareVersion();
				} else if (cmd == SwiperCommand.Command2.GET_BATTERY_VOLTAGE) {
					activeRecorder.execute();
					output = activeRecorder.getBatteryVoltage();
				} else if (cmd == SwiperCommand.Command2.SET_FORMAT_ID) {
					activeRecorder.execute();
					output = activeRecorder.getFormatIdAck();
				} else {
					// The remaining commands run on a new thread, and their results arrive only as
					// handler messages.
					recorderThread = new Thread(activeRecorder);
					recorderThread.start();
				}

			}
		}
		return output;
	}

	/**
	 * Interrupts the reader and then waits for its thread to end, so the caller blocks until it
	 * exits; state becomes IDLE even when no reader exists.
	 */
	private void stopRecorder() {
		if (activeRecorder != null) {
			activeRecorder.interrupt();
		}
		try {
			if (recorderThread != null && recorderThread.isAlive()) {
				recorderThread.join();
			}
		} catch (InterruptedException ignored) {
		}
		state = SwiperController.SwiperControllerState.STATE_IDLE;
	}

	private void notifyWaitingForDevice() {
		state = SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE;
		logDebug("onWaitingForDevice()");
		if (listener != null) {
			listener.onWaitingForDevice();
		} else {
			logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
		}
	}

	private void notifyNoDevice() {
		state = SwiperController.SwiperControllerState.STATE_IDLE;
		logDebug("onNoDeviceDetected()");
		if (listener != null) {
			listener.onNoDeviceDetected();
		} else {
			logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
		}
	}

	private void notifyError(String errorMessage) {
		state = SwiperController.SwiperControllerState.STATE_IDLE;
		logDebug("onError(): " + errorMessage);
		if (listener != null) {
			listener.onError(errorMessage);
		} else {
			logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
		}
	}

	final void setListener(SwiperController.SwiperStateChangedListener listener) {
		this.listener = listener;
	}

	final double getKsnChargeUpTime() {
		return ksnChargeUpTime;
	}

	final void setKsnChargeUpTime(double chargeUpTime) {
		ksnChargeUpTime = chargeUpTime;
	}

	final double getSwipeChargeUpTime() {
		return swipeChargeUpTime;
	}

	final void setSwipeChargeUpTime(double chargeUpTime) {
		swipeChargeUpTime = chargeUpTime;
	}

	final double getTimeout() {
		return timeout;
	}

	final void setTimeout(double timeout) {
		this.timeout = timeout;
	}

	final boolean isFskRequired() {
		return fskRequired;
	}

	final void setFskRequired(boolean fskRequired) {
		this.fskRequired = fskRequired;
	}

	/**
	 * Unlike KSN and swipe, this check starts only from IDLE. notifyWaitingForDevice sets the
	 * state startRecording requires, and notifyNoDevice puts it back to IDLE when no headset is
	 * found.
	 */
	final void startSwiperHereCheck() {
		if (state == SwiperController.SwiperControllerState.STATE_IDLE) {
			notifyWaitingForDevice();
			if (isHeadsetPluggedIn()) {
				startRecording(SwiperCommand.Command2.IS_SWIPER_HERE, "");
			} else {
				notifyNoDevice();
			}
		}
	}

	final void startGetKsn() {
		if (state == SwiperController.SwiperControllerState.STATE_IDLE
				|| state == SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
			notifyWaitingForDevice();
			if (isHeadsetPluggedIn()) {
				startRecording(SwiperCommand.Command2.GET_KSN, "");
			} else {
				notifyNoDevice();
			}
		}
	}

	final void startEnableSwipe() {
		if (state == SwiperController.SwiperControllerState.STATE_IDLE
				|| state == SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
			notifyWaitingForDevice();
			if (isHeadsetPluggedIn()) {
				startRecording(SwiperCommand.Command2.ENABLE_SWIPE, "");
			} else {
				notifyNoDevice();
			}
		}
	}

	final void stop() {
		stopRecorder();
	}

	final SwiperController.SwiperControllerState getState() {
		return state;
	}

	/**
	 * Passing a null receiver returns the current sticky HEADSET_PLUG intent without registering
	 * anything; it is null when no such broadcast has been sent since boot.
	 */
	final boolean isHeadsetPluggedIn() {
		if (noisy) {
			return false;
		}

		IntentFilter headsetFilter;
		(headsetFilter = new IntentFilter()).addAction(Intent.ACTION_HEADSET_PLUG);
		Intent headsetIntent = context.registerReceiver(null, headsetFilter);

		if (headsetIntent == null) {
			return false;
		}
		boolean plug = (headsetIntent.getExtras().getInt("state") == 1);
		boolean mic = (headsetIntent.getExtras().getInt("microphone") == 1);
		return plug && mic;
	}

	final boolean isDetectDeviceChange() {
		return detectDeviceChange;
	}

	final void setDetectDeviceChange(boolean enable) {
		// When enabling, syncs headsetWithMic with the current jack so an already plugged device
		// does not raise onDevicePlugged on the next broadcast.
		if (this.detectDeviceChange != enable && enable) {
			headsetWithMic = isHeadsetPluggedIn();
		}
		this.detectDeviceChange = enable;
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
	 * and that exception is ignored here.
	 */
	final void release() {
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException ignored) {
			}
			receiver = null;
		}
		stopRecorder();
		System.gc();
	}

	/**
	 * Sets WAITING_FOR_DEVICE directly, with no onWaitingForDevice callback, so that
	 * startRecording runs synchronously, and then returns to IDLE. It returns "" when the driver
	 * is busy or no headset with a mic is found.
	 */
	final String getFirmwareVersion() {
		if (state == SwiperController.SwiperControllerState.STATE_IDLE) {
			if (isHeadsetPluggedIn()) {
				state = SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE;
				String firmwareVersion = (String) startRecording(
						SwiperCommand.Command2.GET_FIRMWARE_VERSION, "");
				state = SwiperController.SwiperControllerState.STATE_IDLE;
				return firmwareVersion;
			}
		}
		return "";
	}

	/**
	 * Creates settings if needed, so parsing works even before a recording has reloaded them.
	 */
	final void setDeviceSettings(String deviceSettings) throws IllegalArgumentException {
		if (settings == null) {
			settings = new SwiperSettings();
		}
		if (deviceSettings == null) {
			// A null deviceSettings restores defaults. Otherwise parseSettings may throw
			// IllegalArgumentException to the caller.
			settings.loadDefaultSettings();
		} else {
			settings.parseSettings(deviceSettings);
		}
	}

	// checks whether the music stream can be raised to its maximum volume,
	// then restores the previous volume
	final boolean checkVolumeControl() {
		boolean isFull = false;
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_VIBRATE);
		int afterSetVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// True only when the stream accepted the maximum. For example, with a maximum of 15 and a
		// read-back of 15 it is true, but a read-back of 10 gives false.
		isFull = afterSetVolume == maxVolume;
		// Restores the volume read before the change, so the stream ends at its original level.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_VIBRATE);
		return isFull;
	}
}
