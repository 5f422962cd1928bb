/*
 * Mutable holder for a frame's type byte and data list, plus a frame number and a last-frame flag
 * set separately from the constructor.
 */
package com.landicorp.liu.comm.api;

import java.util.List;

/**
 * 通信数据：帧类型与数据
 */
public class CommData {

	private byte type;// 帧类型
	private List<Byte> data;// 数据
	private int frameNum;// 帧序号
	private boolean frameOver;// 是否为最后一帧(ETX)

	/**
	 * The list is stored as given, not copied, so later changes by the caller show through;
	 * frameNum and frameOver stay 0 and false until their setters run.
	 */
	public CommData(byte type, List<Byte> data) {
		this.type = type;
		this.data = data;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public List<Byte> getData() {
		return data;
	}

	public void setData(List<Byte> data) {
		this.data = data;
	}

	public void setFrameNum(int frameNum) {
		this.frameNum = frameNum;
	}

	public void setFrameOver(boolean frameOver) {
		this.frameOver = frameOver;
	}
}
