/*
 * Removes every character outside 0x20 to 0x7E, so tabs, newlines and accented letters vanish.
 */
package com.valnetia.roamreaderunifiedapi.utils;

public final class StringUtils {
	private StringUtils() {}

	/**
	 * Drops every character outside printable ASCII.
	 */
	public static String replaceNonASCIICharacters(String text) {
		return text.replaceAll("[^\\x20-\\x7E]", "");
	}
}
