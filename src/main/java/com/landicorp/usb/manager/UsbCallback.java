/*
 * Receives the frames that ParserThread assembles and the errors that end them;
 * UsbManagerAPI.openDevice hands the same callback to the driver.
 */
package com.landicorp.usb.manager;

/**
 * Events of an open USB device: a frame's type, data length and data, or an error code (the
 * FRAME_ codes of UsbManager_HID; -10 when the device is unplugged).
 */
public interface UsbCallback {
    void onError(int code);

    void onReceive(byte type, int len, byte[] data);
}
