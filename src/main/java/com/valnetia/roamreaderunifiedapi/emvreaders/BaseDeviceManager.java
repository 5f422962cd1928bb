package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.DeviceInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.BaseBluetoothDeviceManager;

/**
 * Base of the older EMV reader managers: a Landi reader on Bluetooth or the audio jack, whose
 * Bluetooth search reports the devices with the maker's addresses.
 */
public abstract class BaseDeviceManager extends BaseBluetoothDeviceManager {
    protected BaseDeviceManager() {
        communicationManager = new LandiCommunicationManager();
    }

    /**
     * The first bytes of the readers' Bluetooth addresses, as "00:1D:FA".
     */
    protected abstract String getMacAddressPrefix();

    @Override
    protected boolean isReader(DeviceInfo deviceInfo) {
        return deviceInfo.getIdentifier() != null && deviceInfo.getIdentifier().toUpperCase().startsWith(getMacAddressPrefix());
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return false;
    }

    @Override
    protected boolean supportsRKI() {
        return false;
    }
}
