/*
 * Each ordinal doubles as a channel number, so adding or reordering constants shifts every
 * channel.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The transport a device is reached through. The order is the channel number of
 * DeviceConnectionInfo, so Local is channel 4.
 */
public enum CommunicationType {
	UNKNOWN,
	AudioJack,
	Bluetooth,
	USB,
	Local
}
