/*
 * Checked exception for a failed frame parse; errorType stays 0 until setErrorType is called after
 * construction.
 */
package com.landicorp.liu.comm.api;

/**
 * 蓝牙帧解析错误，错误类型同FrameUtil的FRAME_错误码
 */
public class FrameParseException extends Exception {

	private int errorType;

	public FrameParseException(String message) {
		super(message);
	}

	public int getErrorType() {
		return errorType;
	}

	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}
}
