/*
 * PackData builds and keeps the frames; GetPackByIndex then reads them, indexes 0 to count minus
 * 1, until the next PackData.
 */
package com.landicorp.robert.comm.link;

/**
 * Cuts a message into frames.
 */
public interface IToolPack {
	/**
	 * Packs the message into frames of the context's size and numbers them from the context's
	 * number on; returns the frame count (at least 1, an empty message makes one empty frame).
	 */
	int PackData(byte type, byte[] data);

	CommPackage GetPackByIndex(int index);
}
