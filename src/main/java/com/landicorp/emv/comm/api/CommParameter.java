/*
 * Carries an AudioCommParam to openDevice; the constructor ignores its type argument and keeps
 * only the audio settings.
 */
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

	/**
	 * The audio jack is the only type there is.
	 */
	public CommParameter(AudioCommParam param, CommParamType type) {
		mAudioCommParam = param;
	}

	public AudioCommParam getAudioCommParam() {
		return mAudioCommParam;
	}
}
