/*
 * Formats bytes as hex for log lines. Unlike Util.byte2string, it prints "null" instead of an
 * empty string when there is no data.
 */
package com.landicorp.usb.util;

import com.landicorp.util.Util;

/**
 * Byte helpers for the USB logs.
 */
public class BytesUtil {

    /**
     * Upper-case hex, two digits a byte; "null" for no data.
     */
    public static String toHexString(byte[] data) {
        return data == null ? "null" : Util.byte2string(data, false);
    }
}
