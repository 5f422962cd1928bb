/*
 * Computes a 16-bit CRC over a whole byte array, one byte at a time and bit by bit within each
 * byte.
 */
package com.landicorp.liu.comm.api;

/**
 * CRC-16/CCITT-FALSE：多项式0x1021，初值0xFFFF，高位在前，无结果异或
 */
public class CRC16 {

	public short getCrc(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		// crc grows past 16 bits as it shifts left, and the cast keeps only the low 16; an empty
		// array returns the initial value, which as a short is -1.
		return (short) crc;
	}
}
