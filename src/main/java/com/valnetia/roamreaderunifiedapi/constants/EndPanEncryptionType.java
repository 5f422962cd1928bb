/*
 * Names how many PAN digits stay clear: none, the last four, or the first six and the last four.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Which PAN digits the end-to-end encryption leaves clear; numbered in this order.
 */
public enum EndPanEncryptionType {
	AllDigitsEncrypted,
	LastFourClear,
	FirstSixLastFourClear
}
