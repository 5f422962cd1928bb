/*
 * Names the three ciphers: TDES, AES-128 and AES-256.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Cipher of the end-to-end encryption; numbered in this order.
 */
public enum EncryptionType {
	TDES,
	AES128,
	AES256
}
