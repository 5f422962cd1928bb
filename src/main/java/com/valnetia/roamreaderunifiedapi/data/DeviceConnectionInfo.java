/*
 * Carries the device, an optional calibration and a channel number to a communication adapter;
 * only the channel can change after construction.
 */
package com.valnetia.roamreaderunifiedapi.data;

/**
 * What a communication adapter needs to open a device: the device, the audio-jack calibration
 * to use (may be null) and the channel, which is the ordinal of the device's CommunicationType
 * unless set otherwise.
 */
public class DeviceConnectionInfo {
    private final Device device;
    private final CalibrationParameters calibrationParameters;
    private int communicationChannel;

    public DeviceConnectionInfo(Device device) {
        this(device, null);
    }

    public DeviceConnectionInfo(Device device, CalibrationParameters calibrationParameters) {
        this.device = device;
        this.calibrationParameters = calibrationParameters;
        // Neither the device nor its connection type may be null. A Bluetooth device gets channel
        // 2, and USB gets channel 3.
        this.communicationChannel = device.getConnectionType().ordinal();
    }

    public Device getDevice() {
        return device;
    }

    public CalibrationParameters getCalibrationParameters() {
        return calibrationParameters;
    }

    public int getCommunicationChannel() {
        return communicationChannel;
    }

    public void setCommunicationChannel(int communicationChannel) {
        // Replaces the default ordinal channel; no range check is made.
        this.communicationChannel = communicationChannel;
    }
}
