/*
 * Wraps Android's Base64 so callers in this package get the encoding as a char array.
 */
package com.bbpos.swiper;

import android.util.Base64;

final class Base64Coder {
    // Standard alphabet with padding, on one line.
    static char[] encode(byte[] in) {
        return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
    }
}
