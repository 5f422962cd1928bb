/*
 * Plain mutable model of one frame, with one field for each part of the wire layout, each filled
 * and read through its own setter and getter. Nothing here checks or converts a value: length, LRC
 * and end byte are stored exactly as set, so a frame is only as valid as whatever filled it.
 */
package com.landicorp.liu.comm.api;

import java.util.List;

/**
 * 通信帧：STX、类型、帧序号、长度、数据、LRC、ETX/ETB、保留字段
 */
public class CommFrame {

	private byte STX;
	private byte frameType;
	private int frameNumber;
	/**
	 * Held as a signed short, so a two-byte length of 0x8000 or more reads back negative and needs
	 * masking with 0xFFFF before it is used as a size.
	 */
	private short frameLength;
	private List<Byte> frameData;
	private byte frameLRC;
	/**
	 * Holds whichever end byte the frame carried, not only ETX.
	 */
	private byte ETX;
	private List<Byte> frameExtension;

	public byte getSTX() {
		return STX;
	}

	public void setSTX(byte STX) {
		this.STX = STX;
	}

	public byte getFrameType() {
		return frameType;
	}

	public void setFrameType(byte frameType) {
		this.frameType = frameType;
	}

	public int getFrameNumber() {
		return frameNumber;
	}

	public void setFrameNumber(int frameNumber) {
		this.frameNumber = frameNumber;
	}

	public short getFrameLength() {
		return frameLength;
	}

	public void setFrameLength(short frameLength) {
		this.frameLength = frameLength;
	}

	public List<Byte> getFrameData() {
		return frameData;
	}

	public void setFrameData(List<Byte> frameData) {
		this.frameData = frameData;
	}

	public byte getFrameLRC() {
		return frameLRC;
	}

	public void setFrameLRC(byte frameLRC) {
		this.frameLRC = frameLRC;
	}

	public byte getETX() {
		return ETX;
	}

	public void setETX(byte ETX) {
		this.ETX = ETX;
	}

	public void setFrameExtension(List<Byte> frameExtension) {
		this.frameExtension = frameExtension;
	}
}
