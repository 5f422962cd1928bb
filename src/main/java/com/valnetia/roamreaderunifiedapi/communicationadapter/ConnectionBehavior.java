/*
 * Lets a manager open a device some other way than the adapter's plain open. It gets the adapter
 * to drive and the manager's status-tracking callback, so its result still updates the device
 * status.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * How a transport is opened beyond the adapter's plain open (waiting for the reader to power up,
 * trying again...). It ends as adapter.open does: one onOpenSuccess or onOpenError.
 */
public interface ConnectionBehavior {
	void open(CommunicationAdapterInterface adapter, DeviceConnectionInfo deviceConnectionInfo, ConnectionCallback connectionCallback);
}
