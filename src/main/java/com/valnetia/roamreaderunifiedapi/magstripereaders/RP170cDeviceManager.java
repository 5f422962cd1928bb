/*
 * Supplies one shared magnetic-stripe device manager bound to DeviceType.RP170c. It is created on
 * the first getInstance call and returned on every later call.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * The RP170c magnetic-stripe reader on the audio jack.
 */
public final class RP170cDeviceManager extends MagStripeDeviceManager {
    private static DeviceManager instance;

    /**
     * Creates the manager on the first call only, then returns that same object.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP170cDeviceManager();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain one.
     */
    private RP170cDeviceManager() {
        super(DeviceType.RP170c);
    }
}
