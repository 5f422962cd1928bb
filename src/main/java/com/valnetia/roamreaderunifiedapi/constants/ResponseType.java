/*
 * Names the kinds of card read result, from transaction and swipe data to lists of applications.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * What an EMV or magnetic-stripe response holds, under Parameter.ResponseType.
 */
public enum ResponseType {
	TRANSACTION_DATA,
	MAGNETIC_CARD_DATA,
	CONTACTLESS_MAGNETIC_CARD_DATA,
	REFERRAL_DATA,
	CARD_SWIPE_DETECTED,
	TAPDETECTED,
	LIST_OF_AIDS,
	LIST_OF_APPLICATION_IDENTIFIERS
}
