/*
 * Base for reader managers: it holds the link to the reader and an initialized flag, and sends
 * callbacks to response, progress and status handlers.
 * RoamReaderUnifiedAPI.postResponseOnUIThread() decides whether a callback is posted to the main
 * looper or run on the caller's thread. Errors reach handlers as maps that hold the command,
 * ResponseCode.Error and an ErrorCode. Readers without a display or keypad can return the lazily
 * made controls, whose every method answers NOT_SUPPORTED_BY_READER through the same posting path.
 * Subclasses also get helpers that register and unregister a receiver for headset plug broadcasts.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Shared error reporting for device managers.
 */
public abstract class BaseDeviceManager implements DeviceManager {
	/**
	 * The link to the reader; each manager sets it when it is made.
	 */
	protected BaseCommunicationManager communicationManager;
	/**
	 * Only initialize sets this and only release clears it; neither opens nor closes the reader
	 * link.
	 */
	private boolean initialized;
	/**
	 * Made on the first getter call and reused after that, like the keypad control below.
	 */
	private DisplayControl notSupportedDisplayControl;
	private KeyPadControl notSupportedKeyPadControl;

	/**
	 * Marks the manager initialized and gives the context to its communication manager.
	 */
	protected boolean initialize(Context context) {
		// With no communication manager the context is dropped, yet the manager still counts as
		// initialized and returns true.
		if (communicationManager != null) {
			communicationManager.setContext(context);
		}
		initialized = true;
		return true;
	}

	protected boolean isInitialized() {
		return initialized;
	}

	@Override
	public boolean release() {
		// Only the flag is cleared; communicationManager stays, so getStatus keeps reporting the
		// link's status.
		initialized = false;
		return true;
	}

	@Override
	public DeviceStatus getStatus() {
		// With no communication manager the status reads CLOSED.
		return communicationManager != null ? communicationManager.getDeviceStatus() : DeviceStatus.CLOSED;
	}

	protected boolean isUiThread() {
		// Compares the main looper's thread with the calling thread.
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	protected void postRunnableOnUiThread(Runnable runnable) {
		// Each call makes a new Handler on the main looper. The runnable waits in the main queue,
		// so the caller returns before the callback runs.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Runs on the main looper when RoamReaderUnifiedAPI.postResponseOnUIThread() asks for it and
	 * this is another thread; right here otherwise.
	 */
	private void runForHandler(Runnable runnable) {
		// When the setting is off, callbacks run on whatever thread reported the result, which may
		// be a worker thread.
		if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
			postRunnableOnUiThread(runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * Nothing happens without a handler, so a callback that dropped its handler answers no more.
	 */
	protected void postResponseOnUiThread(final DeviceResponseHandler handler, final Map<Parameter, Object> response) {
		if (handler == null) {
			// The response is logged through its toString, so the dropped result still appears in
			// the log.
			LogUtils.write(BaseDeviceManager.class.getSimpleName(), "no handler for response " + response);
			return;
		}
		runForHandler(new Runnable() {
			@Override
			public void run() {
				handler.onResponse(response);
			}
		});
	}

	protected void postProgressOnUiThread(final DeviceResponseHandler handler, final ProgressMessage message, final String additionalMessage) {
		// A progress message with no handler is dropped without a log line, unlike a response.
		if (handler == null) {
			return;
		}
		runForHandler(new Runnable() {
			@Override
			public void run() {
				handler.onProgress(message, additionalMessage);
			}
		});
	}

	protected void postDeviceStatusOnUiThread(final DeviceStatusHandler handler, final boolean success, final String message) {
		// A null handler still goes through the posting path; the null check in
		// postDeviceStatusOnStatusHandler ends it there.
		runForHandler(new Runnable() {
			@Override
			public void run() {
				postDeviceStatusOnStatusHandler(handler, success, message);
			}
		});
	}

	/**
	 * success: onConnected. Otherwise onError with the message, or onDisconnected when there is no
	 * message (null or empty).
	 */
	protected void postDeviceStatusOnStatusHandler(DeviceStatusHandler handler, boolean success, String message) {
		if (handler == null) {
			return;
		}
		if (success) {
			handler.onConnected();
		} else if (TextUtils.isEmpty(message)) {
			handler.onDisconnected();
		} else {
			handler.onError(message);
		}
	}

	protected void sendCommandNotSupportedError(Command command, DeviceResponseHandler handler) {
		// Goes through postResponseOnUiThread, so this error follows the posting setting and is
		// logged when the handler is null.
		postResponseOnUiThread(handler, createErrorResponseMap(command, ErrorCode.NOT_SUPPORTED_BY_READER));
	}

	protected void registerAudioJackListener(Context context, BroadcastReceiver receiver) {
		// The receiver gets both plug and unplug broadcasts. It must be unregistered later on the
		// same context; Android throws IllegalArgumentException when unregistering a receiver that
		// is not registered.
		context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	protected void unregisterAudioJackListener(Context context, BroadcastReceiver receiver) {
		context.unregisterReceiver(receiver);
	}

	/**
	 * For readers without a display: every command answers NOT_SUPPORTED_BY_READER.
	 */
	protected DisplayControl getNotSupportedDisplayControl() {
		if (notSupportedDisplayControl == null) {
			notSupportedDisplayControl = new NotSupportedDisplayControl();
		}
		return notSupportedDisplayControl;
	}

	/**
	 * For readers without a keypad: every command answers NOT_SUPPORTED_BY_READER.
	 */
	protected KeyPadControl getNotSupportedKeyPadControl() {
		if (notSupportedKeyPadControl == null) {
			notSupportedKeyPadControl = new NotSupportedKeyPadControl();
		}
		return notSupportedKeyPadControl;
	}

	/**
	 * Every argument is ignored. writeText and writeTextUsingCodeTable both report
	 * Command.DisplayText.
	 */
	private class NotSupportedDisplayControl implements DisplayControl {
		@Override
		public void enableBackLight(boolean enable, DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.EnableBacklight, handler);
		}

		@Override
		public void clearDisplay(DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.ClearDisplay, handler);
		}

		@Override
		public void returnToHomeScreen(DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.ReturnToHomeScreen, handler);
		}

		@Override
		public void writeText(Integer row, Integer column, DisplayTextCharset charset, String text, DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.DisplayText, handler);
		}

		@Override
		public void writeTextUsingCodeTable(Integer row, Integer column, DisplayTextCharset charset, String text, DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.DisplayText, handler);
		}

		@Override
		public void showMenuOptions(String menuTitle, List<String> menuOptions, DisplayTextCharset charset, DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.CustomMenuSelection, handler);
		}

		@Override
		public void changeBackgroundImage(String imageFileName, DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.ChangeBackgroundImage, handler);
		}

		@Override
		public void changeBackgroundColor(int red, int green, int blue, DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.ChangeBackgroundColor, handler);
		}

		@Override
		public void setBacklightControl(Boolean enableOnStartup, Byte brightnessLevel, DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.SetBacklightControl, handler);
		}
	}

	/**
	 * Extends the KeyPadControl class rather than an interface. All four PIN prompts report
	 * Command.KeyPadControl, and both overloads of each keyed-data method report the same command.
	 */
	private class NotSupportedKeyPadControl extends KeyPadControl {
		@Override
		public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageID, String pinBlockFormat, String keyLocator, String cardLast4Digits, String macData,
				Boolean clearOnlyLastDigitEntered, Integer interDigitTimeout, DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.KeyPadControl, handler);
		}

		@Override
		public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageID, String pinBlockFormat, String keyLocator, String cardLast4Digits, String macData,
				Boolean clearOnlyLastDigitEntered, Integer interDigitTimeout, PinByPassOption pinByPassOption, DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.KeyPadControl, handler);
		}

		@Override
		public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageID, String pinBlockFormat, String keyLocator, String cardLast4Digits,
				Boolean clearOnlyLastDigitEntered, Integer interDigitTimeout, DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.KeyPadControl, handler);
		}

		@Override
		public void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageID, String pinBlockFormat, String keyLocator, String macData,
				Boolean clearOnlyLastDigitEntered, Integer interDigitTimeout, PinByPassOption pinByPassOption, DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.KeyPadControl, handler);
		}

		@Override
		public void collectKeyedCardData(DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.CollectKeyedCardData, handler);
		}

		@Override
		public void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.CollectKeyedCardData, handler);
		}

		@Override
		public void collectKeyedCardDataOnGuard(DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.CollectKeyedCardDataOnGuard, handler);
		}

		@Override
		public void collectKeyedCardDataOnGuard(KeyedData keyedData, DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.CollectKeyedCardDataOnGuard, handler);
		}

		@Override
		public void collectZipCode(DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.CollectZipCode, handler);
		}

		@Override
		public void collectTipAmount(DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.CollectTipAmount, handler);
		}

		@Override
		public void captureKeyPress(Integer keyEntryTimeout, DeviceResponseHandler handler) {
			sendCommandNotSupportedError(Command.CaptureKeyPress, handler);
		}
	}

	/**
	 * Error maps always hold Command, ResponseCode.Error and ErrorCode, which is the shape callers
	 * check for.
	 */
	protected EnumMap<Parameter, Object> createErrorResponseMap(Object cmd, ErrorCode errorCode) {
		// The EnumMap keeps its keys in Parameter declaration order. cmd is typed Object, so the
		// Command entry can hold any value the caller passes.
		EnumMap<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);		
 		result.put(Parameter.Command, cmd);
 		result.put(Parameter.ResponseCode, ResponseCode.Error);
 		result.put(Parameter.ErrorCode, errorCode);
 		return result;
	}
	
	protected void notifyHandlerOfError(Object cmd, ErrorCode errorCode, DeviceResponseHandler handler) {
		// With no handler the error is only logged. errorCode must not be null there.
		if (null != handler) {
			// Unlike sendCommandNotSupportedError, this calls the handler right away on the
			// current thread and ignores the postResponseOnUIThread setting.
			handler.onResponse(createErrorResponseMap(cmd, errorCode));
		} else {
			LogUtils.write(BaseDeviceManager.class.getSimpleName(), "failed to notify handler of error:" + errorCode.toString() + " for cmd: " + cmd);
		}
	}

}
