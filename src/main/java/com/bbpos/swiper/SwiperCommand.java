/*
 * Declares only the Command2 enum; the command bytes that go on the wire live in FskEncoder as
 * separate constants.
 */
package com.bbpos.swiper;

/**
 * The commands that a session sends to the swiper. FskEncoder extends this class, so
 * FskEncoder.Command2 is this same enum.
 */
class SwiperCommand {
    enum Command2 {
        ENABLE_SWIPE,
        GET_KSN,
        IS_SWIPER_HERE,
        GET_FIRMWARE_VERSION,
        GET_BATTERY_VOLTAGE,
        SET_FORMAT_ID
    }
}
