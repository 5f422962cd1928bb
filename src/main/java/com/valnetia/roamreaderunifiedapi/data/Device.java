/*
 * Describes one reader, either found by a search or made for the audio jack. All fields are final,
 * and DeviceConnectionInfo reads the connection type to pick a channel.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * A reader that can be activated: its type, the transport it is reached through, its name and
 * its identifier on that transport (a Bluetooth address, for example).
 */
public class Device {
    private final DeviceType deviceType;
    private final CommunicationType connectionType;
    private final String name;
    private final String identifier;
    // The transport's own record of the device, as a search found it; may be null.
    private final Object deviceInfo;

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier) {
        // Leaves deviceInfo null, so callers of getDeviceInfo must allow for null.
        this(deviceType, connectionType, name, identifier, null);
    }

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier, Object deviceInfo) {
        this.deviceType = deviceType;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
        this.deviceInfo = deviceInfo;
    }

    /**
     * The reader of this type on the audio jack, which needs no search.
     */
    public static Device newAudioJackDeviceInstance(DeviceType deviceType) {
        // Uses the display name as the name and the fixed text "Audio Jack" as the identifier, so
        // G4x gives name "G4x". There is no transport record, so deviceInfo is null.
        return new Device(deviceType, CommunicationType.AudioJack, deviceType.getDisplayName(), "Audio Jack");
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public CommunicationType getConnectionType() {
        return connectionType;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Object getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public String toString() {
        // Leaves out deviceInfo, printing for example Device[RP450c, Bluetooth, name, identifier].
        return "Device[" + deviceType + ", " + connectionType + ", " + name + ", " + identifier + "]";
    }
}
