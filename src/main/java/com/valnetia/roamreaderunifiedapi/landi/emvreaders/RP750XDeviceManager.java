/*
 * Describes the RP750x reader to the shared keypad-and-display manager base. One instance per
 * process wraps a LandiCommunicationManager. The overrides report its DeviceType, and report that
 * it supports NFC, Bluetooth, USB and RKI but not the audio jack.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

/**
 * Device manager for the RP750x reader, the one with a keypad and a display, reached over
 * Bluetooth or USB.
 */
public final class RP750XDeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {
    /**
     * Static, so every caller in the process gets the same manager until release clears it.
     */
    private static DeviceManager instance;

    private RP750XDeviceManager(BaseCommunicationManager communicationManager) {
        // Sets the communicationManager field inherited from the base class; nothing in this class
        // replaces it later.
        this.communicationManager = communicationManager;
    }

    /**
     * The first call creates the instance; release clears it.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP750XDeviceManager(new LandiCommunicationManager());
        }
        return instance;
    }

    @Override
    public boolean release() {
        // Cleared before super.release runs, so a later getInstance builds a fresh manager with a
        // new LandiCommunicationManager instead of handing back the released one.
        instance = null;
        return super.release();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP750x;
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    protected boolean supportsRKI() {
        return true;
    }
}
