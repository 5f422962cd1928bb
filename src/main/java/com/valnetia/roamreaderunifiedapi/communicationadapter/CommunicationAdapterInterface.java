/*
 * One transport to a reader, driven by BaseCommunicationManager: open with a ConnectionCallback,
 * commands through execute with each ending on its CommandCallback, then close. Because every
 * method returns at once, the order of results follows the callbacks, not the calls. cancelOpen,
 * cancelExecute and cancelFirmwareUpdate each end an operation that is already running, through
 * that operation's own callback.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * Carries commands to a reader over one transport. No method blocks: each returns at once and
 * reports through its callback, on the adapter's own thread.
 */
public interface CommunicationAdapterInterface {
	/**
	 * Takes no callback and reports nothing.
	 */
	void setContext(Context context);

	/**
	 * Opens the device of the connection info (null: the adapter's own device), then calls
	 * onOpenSuccess or onOpenError once. Once open, a connection the transport loses is reported
	 * as onClose on this callback.
	 */
	void open(DeviceConnectionInfo deviceConnectionInfo, ConnectionCallback connectionCallback);

	/**
	 * Ends an open in progress with onOpenError(OPEN_DEVICE_CANCELLED); nothing otherwise.
	 */
	void cancelOpen();

	/**
	 * Closes the device and calls onClose(message) once, also when no device was open.
	 */
	void close(String message, ConnectionCallback connectionCallback);

	/**
	 * Sends the command's bytes and reports its events (see CommandCallback) within its timeout.
	 * Without an open device it calls onError with CardReaderNotConnected.
	 */
	void execute(RuaCommand command, CommandCallback commandCallback);

	/**
	 * Asks the reader to stop the command waiting for it (a card, a key...). True when the cancel
	 * went out: the waiting command then ends with onError and
	 * CommandCancelledUponReceiptOfACancelWaitCommand, and the cancel itself may be reported to
	 * that command's callback under Command.CancelWait. False when no command waits.
	 */
	boolean cancelExecute();

	/**
	 * Calibrates the audio jack and calls onComplete once.
	 */
	void startCalibration(CalibrationListener calibrationListener);

	void stopCalibration();

	/**
	 * Loads a firmware file into the reader, under Command.UpdateFirmware: progress, then
	 * onSuccess or onError.
	 */
	void updateFirmware(String filePath, int retryCount, CommandCallback commandCallback);

	/**
	 * Ends a firmware update in progress with onError.
	 */
	void cancelFirmwareUpdate();

	/**
	 * Injects the keys of the service's device group, under Command.TriggerRki: onSuccess or
	 * onError.
	 */
	void triggerRki(String serviceName, CommandCallback commandCallback);
}
