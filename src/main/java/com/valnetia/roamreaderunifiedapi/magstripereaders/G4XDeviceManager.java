/*
 * Keeps one G4x manager for the process; all behaviour comes from MagStripeDeviceManager through
 * DeviceType.G4x. Nothing here clears instance, so after release getInstance returns the same
 * object, whose initialize builds a new swiper.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * The G4x magnetic-stripe reader on the audio jack.
 */
public final class G4XDeviceManager extends MagStripeDeviceManager {
    private static DeviceManager instance;

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new G4XDeviceManager();
        }
        return instance;
    }

    private G4XDeviceManager() {
        super(DeviceType.G4x);
    }
}
