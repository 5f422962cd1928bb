/*
 * Keeps one G2x manager for the process; all behaviour comes from MagStripeDeviceManager through
 * DeviceType.G2x. Nothing here clears instance, so after release getInstance returns the same
 * object, whose initialize builds a new swiper.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * The G2x magnetic-stripe reader on the audio jack.
 */
public final class G2XDeviceManager extends MagStripeDeviceManager {
    private static DeviceManager instance;

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new G2XDeviceManager();
        }
        return instance;
    }

    private G2XDeviceManager() {
        super(DeviceType.G2x);
    }
}
