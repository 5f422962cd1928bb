package com.landicorp.emv.comm.api;

import com.landicorp.robert.comm.setting.AudioCommParam;

/**
 * Link settings handed to openDevice, as calibrateCommParameter found them.
 */
public class CommParameter {
	public enum CommParamType {
		TYPE_AUDIOJACK
	}

	private final AudioCommParam mAudioCommParam;
	private final CommParamType mType;

	public CommParameter(AudioCommParam param, CommParamType type) {
		mAudioCommParam = param;
		mType = type;
	}

	/**
	 * The audio-jack settings; null for another type.
	 */
	public AudioCommParam getAudioCommParam() {
		return CommParamType.TYPE_AUDIOJACK == mType ? mAudioCommParam : null;
	}
}
