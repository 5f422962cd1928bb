package com.landicorp.usb.util;

/**
 * Byte helpers for the USB logs.
 */
public class BytesUtil {

    /**
     * Upper-case hex, two digits a byte; "null" for no data.
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
