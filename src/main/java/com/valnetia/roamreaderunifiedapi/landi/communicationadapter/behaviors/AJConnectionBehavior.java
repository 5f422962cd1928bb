/*
 * Wraps the caller's connection callback so that only OPEN_DEVICE_FAILED leads to another
 * adapter.open; success, close, and cancelled or other statuses reach the caller unchanged. Each
 * retry starts from inside the failed attempt's callback, so attempts run strictly one after
 * another with the same connection info.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

/**
 * The audio-jack open. A reader that the jack has only just powered (an RP350x plugged in, an
 * RP450c being turned on) may miss the handshake while it starts, so a failed open is tried
 * again, up to MAX_ATTEMPTS opens in all. A cancelled open ends at once.
 */
public class AJConnectionBehavior implements ConnectionBehavior {
	private static final String TAG = "AJConnectionBehavior";
	/**
	 * This counts all opens, not retries: if attempts 1, 2 and 3 all fail, the third one's status
	 * reaches the caller.
	 */
	private static final int MAX_ATTEMPTS = 3;

	@Override
	public void open(CommunicationAdapterInterface adapter, DeviceConnectionInfo deviceConnectionInfo, ConnectionCallback connectionCallback) {
		// The first open is attempt 1.
		open(adapter, deviceConnectionInfo, connectionCallback, 1);
	}

	private void open(final CommunicationAdapterInterface adapter, final DeviceConnectionInfo deviceConnectionInfo, final ConnectionCallback connectionCallback, final int attempt) {
		adapter.open(deviceConnectionInfo, new ConnectionCallback() {
			@Override
			public void onOpenSuccess() {
				connectionCallback.onOpenSuccess();
			}

			@Override
			public void onOpenError(DeviceStatus deviceStatus) {
				// OPEN_DEVICE_CANCELLED, or a failure on the last attempt, ends the open with the
				// status as it came.
				if (deviceStatus == DeviceStatus.OPEN_DEVICE_FAILED && attempt < MAX_ATTEMPTS) {
					LogUtils.write(TAG, "open attempt " + attempt + " failed, trying again");
					open(adapter, deviceConnectionInfo, connectionCallback, attempt + 1);
				} else {
					connectionCallback.onOpenError(deviceStatus);
				}
			}

			@Override
			public void onClose(String message) {
				connectionCallback.onClose(message);
			}
		});
	}
}
