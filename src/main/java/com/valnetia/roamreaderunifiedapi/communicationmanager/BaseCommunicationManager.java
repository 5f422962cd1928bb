/*
 * Sits between a device manager and its CommunicationAdapterInterface, passing every call on to
 * the adapter. It keeps the activated device and a device status. The status is set to OPENING
 * here and then updated by StatusCallback, which wraps every ConnectionCallback, as the adapter
 * reports open, error and close. With no adapter set, each call answers its callback at once on
 * the caller's thread: opens fail, closes succeed, and commands get CardReaderNotConnected.
 */
package com.valnetia.roamreaderunifiedapi.communicationmanager;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * A device manager's link to its reader: the activated device, its status and the adapter that
 * carries the commands. Everything goes to the adapter; without one, callbacks are told at once
 * that no reader is connected. Callbacks run on the adapter's thread.
 */
public class BaseCommunicationManager {
	/**
	 * Null until setCommunicationAdapter. Every method tests for null and reports without an
	 * adapter instead of failing.
	 */
	protected CommunicationAdapterInterface communicationAdapter;
	private Device activatedDevice;
	/**
	 * Volatile because StatusCallback writes it on the adapter's thread while callers read it on
	 * their own.
	 */
	private volatile DeviceStatus deviceStatus = DeviceStatus.CLOSED;

	/**
	 * Handed to the current adapter.
	 */
	public void setContext(Context context) {
		// Only the adapter present now gets the context; an adapter set later needs its own
		// setContext call.
		if (communicationAdapter != null) {
			communicationAdapter.setContext(context);
		}
	}

	public CommunicationAdapterInterface getCommunicationAdapter() {
		return communicationAdapter;
	}

	public void setCommunicationAdapter(CommunicationAdapterInterface communicationAdapter) {
		// The status and the activated device are left as they are when the adapter is swapped.
		this.communicationAdapter = communicationAdapter;
	}

	public Device getActivatedDevice() {
		return activatedDevice;
	}

	public void setActivatedDevice(Device device) {
		this.activatedDevice = device;
	}

	/**
	 * Follows the opens and closes made through this manager: OPENING, then OPEN_DEVICE_SUCCESS or
	 * the status of the open error, and CLOSED once the device closes.
	 */
	public DeviceStatus getDeviceStatus() {
		return deviceStatus;
	}

	/**
	 * The transport of the activated device while it is open; UNKNOWN otherwise.
	 */
	public CommunicationType getActiveCommunicationType() {
		// Reads the field once, so the null check and the call use the same device even if it is
		// replaced meanwhile.
		Device device = activatedDevice;
		return (deviceStatus == DeviceStatus.OPEN_DEVICE_SUCCESS && device != null) ? device.getConnectionType() : CommunicationType.UNKNOWN;
	}

	/**
	 * Opens the device through the behavior, or straight through the adapter when there is none.
	 */
	public void open(DeviceConnectionInfo deviceConnectionInfo, ConnectionBehavior connectionBehavior, ConnectionCallback connectionCallback) {
		if (communicationAdapter == null) {
			// Without an adapter the open fails at once, on the caller's thread, with
			// OPEN_DEVICE_FAILED.
			deviceStatus = DeviceStatus.OPEN_DEVICE_FAILED;
			connectionCallback.onOpenError(deviceStatus);
			return;
		}
		// Set before handing off: if it were set after, an open that succeeds quickly on the
		// adapter's thread could be overwritten with OPENING.
		deviceStatus = DeviceStatus.OPENING;
		// The wrapped callback also stays with the adapter after the open, so a lost connection
		// reported as onClose sets the status to CLOSED too.
		ConnectionCallback callback = new StatusCallback(connectionCallback);
		if (connectionBehavior != null) {
			connectionBehavior.open(communicationAdapter, deviceConnectionInfo, callback);
		} else {
			communicationAdapter.open(deviceConnectionInfo, callback);
		}
	}

	public void cancelOpen() {
		if (communicationAdapter != null) {
			// The status changes only when the adapter answers with
			// onOpenError(OPEN_DEVICE_CANCELLED) through StatusCallback.
			communicationAdapter.cancelOpen();
		}
	}

	/**
	 * Ends with one onClose(message), also when nothing was open.
	 */
	public void close(String message, ConnectionCallback connectionCallback) {
		if (communicationAdapter == null) {
			// With no adapter there is nothing to close, so the status goes straight to CLOSED and
			// onClose is called on the caller's thread.
			deviceStatus = DeviceStatus.CLOSED;
			connectionCallback.onClose(message);
			return;
		}
		// The status stays as it is until the adapter's onClose comes back through StatusCallback.
		communicationAdapter.close(message, new StatusCallback(connectionCallback));
	}

	public void execute(RuaCommand command, CommandCallback commandCallback) {
		if (communicationAdapter == null) {
			// Answers at once on the caller's thread with no reader data; onCommandSent is never
			// called for this command.
			commandCallback.onError(command.getCommand(), ErrorCode.CardReaderNotConnected, "No communication adapter", null);
			return;
		}
		communicationAdapter.execute(command, commandCallback);
	}

	/**
	 * True when a waiting command is being cancelled (see CommunicationAdapterInterface).
	 */
	public boolean cancelExecute() {
		// False with no adapter, as when no command is waiting.
		return communicationAdapter != null && communicationAdapter.cancelExecute();
	}

	public void startCalibration(CalibrationListener calibrationListener) {
		if (communicationAdapter == null) {
			// Failed with null parameters, matching what onComplete gives for any failed
			// calibration.
			calibrationListener.onComplete(CalibrationResult.Failed, null);
			return;
		}
		communicationAdapter.startCalibration(calibrationListener);
	}

	public void stopCalibration() {
		if (communicationAdapter != null) {
			communicationAdapter.stopCalibration();
		}
	}

	public void updateFirmware(String filePath, int retryCount, CommandCallback commandCallback) {
		if (communicationAdapter == null) {
			// Reported under Command.UpdateFirmware, just as the adapter reports a firmware
			// update.
			commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, "No communication adapter", null);
			return;
		}
		communicationAdapter.updateFirmware(filePath, retryCount, commandCallback);
	}

	public void cancelFirmwareUpdate() {
		if (communicationAdapter != null) {
			communicationAdapter.cancelFirmwareUpdate();
		}
	}

	public void triggerRki(String serviceName, CommandCallback commandCallback) {
		if (communicationAdapter == null) {
			// Reported under Command.TriggerRki, just as the adapter reports key injection.
			commandCallback.onError(Command.TriggerRki, ErrorCode.CardReaderNotConnected, "No communication adapter", null);
			return;
		}
		communicationAdapter.triggerRki(serviceName, commandCallback);
	}

	/**
	 * Tracks the device status on the way to the caller's callback.
	 */
	private class StatusCallback implements ConnectionCallback {
		private final ConnectionCallback callback;

		StatusCallback(ConnectionCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onOpenSuccess() {
			// Each handler sets the status before forwarding, so a caller that reads
			// getDeviceStatus inside its callback already sees the new value.
			deviceStatus = DeviceStatus.OPEN_DEVICE_SUCCESS;
			callback.onOpenSuccess();
		}

		@Override
		public void onOpenError(DeviceStatus status) {
			// Stores the adapter's status as given, such as OPEN_DEVICE_FAILED or
			// OPEN_DEVICE_CANCELLED.
			deviceStatus = status;
			callback.onOpenError(status);
		}

		@Override
		public void onClose(String message) {
			deviceStatus = DeviceStatus.CLOSED;
			callback.onClose(message);
		}
	}
}
