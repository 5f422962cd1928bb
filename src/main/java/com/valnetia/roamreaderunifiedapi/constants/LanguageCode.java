/*
 * Lists the supported display languages with their two-letter codes, which are handed to the
 * reader as hex text.
 */
package com.valnetia.roamreaderunifiedapi.constants;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

public enum LanguageCode {
	ENGLISH("en"),
	FRENCH("fr"),
	GERMAN("de"),
	ITALIAN("it"),
	PORTUGUESE("pt"),
	SPANISH("es");

	private final String iso639Code;

	LanguageCode(String iso639Code) {
		this.iso639Code = iso639Code;
	}

	/**
	 * The two-letter ISO 639-1 code as hex of its ASCII bytes, as the reader takes it ("656E").
	 */
	public String getISO689CodeInHex() {
		// Converts on every call, giving one two-digit pair per ASCII letter; "fr" becomes "6672".
		return HexUtils.convertASCII2HexaDecimal(iso639Code);
	}
}
