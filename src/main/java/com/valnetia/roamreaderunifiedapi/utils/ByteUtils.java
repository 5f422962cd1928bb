/*
 * Turns byte arrays into text: as hex through the Landi library's Util, or as US-ASCII, either
 * whole or from an offset. The ASCII methods return an empty string for a null array.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import com.landicorp.util.Util;

import java.nio.charset.StandardCharsets;

public final class ByteUtils {
	private ByteUtils() {}

	/**
	 * Upper-case hex, two characters a byte; an empty string for null.
	 */
	public static String byteArray2HexString(byte[] data) {
		return Util.byte2string(data, false);
	}

	public static String byteArray2ASCIIString(byte[] data) {
		if (data == null) {
			return "";
		}
		return new String(data, StandardCharsets.US_ASCII);
	}

	/**
	 * The ASCII text of length bytes from index, cut short at the end of the data.
	 */
	public static String byteArray2StringFromIndexWithLength(byte[] data, int index, int length) {
		if (data == null || index >= data.length) {
			return "";
		}
		// The count is clamped, so 10 bytes from index 3 of a 5-byte array give 2 characters; a
		// negative index or length still throws.
		int count = Math.min(length, data.length - index);
		return new String(data, index, count, StandardCharsets.US_ASCII);
	}
}
