/*
 * Names the two layouts for encrypted EMV data, TLV or DOL.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Layout of encrypted EMV data; numbered in this order.
 */
public enum EMVFormat {
	Tlv,
	Dol
}
