/*
 * Converts between hex text, raw bytes, ASCII text and unsigned integers.
 */
package com.valnetia.roamreaderunifiedapi.utils;

public final class HexUtils {
	private HexUtils() {}

	/**
	 * The unsigned big-endian value of the bytes.
	 */
	public static int byteArrayToInt(byte[] data) {
		int value = 0;
		for (byte b : data) {
			// Each step shifts the earlier bytes up, so {01, 00} gives 256; past four bytes the
			// oldest bytes drop out of the int.
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * Each character of the text as two upper-case hex digits.
	 */
	public static String convertASCII2HexaDecimal(String ascii) {
		StringBuilder sb = new StringBuilder(ascii.length() * 2);
		for (int i = 0; i < ascii.length(); i++) {
			// Keeps only the low eight bits of each char, so characters above FF lose their high
			// byte.
			sb.append(String.format("%02X", ascii.charAt(i) & 0xFF));
		}
		return sb.toString();
	}

	public static byte[] convertHexToByteArray(String hex) {
		// An odd-length string drops its last digit, and a pair that is not hex throws
		// NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
