/*
 * Names the two layouts for encrypted stripe data, binary or ASCII.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Layout of encrypted magnetic-stripe data; numbered in this order.
 */
public enum MSRFormat {
	Binary,
	Ascii
}
