/*
 * Names the three paddings: zeros, PKCS7 or ISO 9797 method 2.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Padding of end-to-end encrypted data; numbered in this order.
 */
public enum PaddingType {
	Zeros,
	PKCS7,
	ISO9797Method2
}
