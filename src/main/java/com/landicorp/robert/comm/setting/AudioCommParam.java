/*
 * Mutable set of link settings read through CSetting; each getter and setter reads or writes one
 * field with no range checks. clone gives a fully independent copy, since every field is a
 * primitive.
 */
package com.landicorp.robert.comm.setting;

import android.media.MediaRecorder;

/**
 * Settings of the audio link. The defaults are the first values the calibration
 * (AudioCommAdapter) tries.
 */
public class AudioCommParam implements Cloneable {
	/** Baud rate of what the phone plays. */
	private short mSendBaud = 3675;
	/** Baud rate of what the phone records (the device's sending rate). */
	private short mRecvBaud = 3675;
	/** Output voltage asked of the device. */
	private short mVoltage = 1000;
	/** Largest data length of one frame. */
	private short mFrameLength = 512;
	/**
	 * Sample rates of the AudioTrack and the AudioRecord; at 44100 Hz and 3675 baud each bit is
	 * exactly 12 samples.
	 */
	private int mPlaySampleFrequency = 44100;
	private int mRecordSampleFrequency = 44100;
	/** MediaRecorder.AudioSource of the recording, 1 is MIC. */
	private int mAudioSource = MediaRecorder.AudioSource.MIC;
	/** Share of full scale played, 0..1. */
	private float mSendVolume = 1.0f;

	/**
	 * There is no setter for the send baud, so every instance keeps its initial 3675.
	 */
	public short XCP_getSendBaud() {
		return mSendBaud;
	}

	public short XCP_getRecvBaud() {
		return mRecvBaud;
	}

	/**
	 * The baud is a short, so at most 32767.
	 */
	public void XCP_setRecvBaud(short baud) {
		mRecvBaud = baud;
	}

	public short XCP_getVoltage() {
		return mVoltage;
	}

	public void XCP_setVoltage(short voltage) {
		mVoltage = voltage;
	}

	public short XCP_getFrameLength() {
		return mFrameLength;
	}

	/**
	 * Read afresh by CSetting.getFrameMaxLength, so a change here applies to the next read of the
	 * frame size.
	 */
	public void XCP_setFrameLength(short length) {
		mFrameLength = length;
	}

	public int XCP_getPlaySampleFrequency() {
		return mPlaySampleFrequency;
	}

	public void XCP_setPlaySampleFrequency(int frequency) {
		mPlaySampleFrequency = frequency;
	}

	public int XCP_getRecordSampleFrequency() {
		return mRecordSampleFrequency;
	}

	public void XCP_setRecordSampleFrequency(int frequency) {
		mRecordSampleFrequency = frequency;
	}

	public int XCP_getAudioSource() {
		return mAudioSource;
	}

	public void XCP_setAudioSource(int source) {
		mAudioSource = source;
	}

	public float XCP_getSendVolume() {
		return mSendVolume;
	}

	public void XCP_setSendVolume(float volume) {
		mSendVolume = volume;
	}

	/**
	 * A shallow copy is enough because every field is a primitive; the catch cannot run, since the
	 * class implements Cloneable.
	 */
	@Override
	public AudioCommParam clone() {
		try {
			return (AudioCommParam) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		// Lists every field, for logs.
		return " AudioCommParam { sendBaud = " + mSendBaud + " recvBaud = " + mRecvBaud + " voltage = " + mVoltage
				+ " frameLength = " + mFrameLength + " playFrequency = " + mPlaySampleFrequency
				+ " recordFrequency = " + mRecordSampleFrequency + " audioSource = " + mAudioSource
				+ " sendVolume = " + mSendVolume + " } ";
	}
}
