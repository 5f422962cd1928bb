/*
 * Bundles one parameter object, one routine handler and lazily created play and decode threads.
 * The threads keep this object and call back into its getters, so each reads the current parameter
 * values. getPlayThread and getDecodeThread return the same thread on every call and are
 * synchronized so two callers cannot create two.
 */
package com.landicorp.robert.comm.setting;

import com.landicorp.robert.comm.link.CRoutineHandler;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.PlayThread;

/**
 * The settings of one opened controller and its play and decode threads. The values are read
 * from the AudioCommParam each time, so changes to it (the calibration changes the frame length)
 * take effect at once.
 */
public class CSetting {
	protected final AudioCommParam mParam;
	protected CRoutineHandler mRoutineHandler = null;
	protected PlayThread mPlayThread = null;
	protected DecodeThread mDecodeThread = null;

	public CSetting(AudioCommParam param) {
		mParam = param;
	}

	/**
	 * Not set by the constructor, yet both threads post failures and write events through it, so
	 * it must be set before they run.
	 */
	public void setRoutineHandler(CRoutineHandler handler) {
		mRoutineHandler = handler;
	}

	public CRoutineHandler getRoutineHandler() {
		return mRoutineHandler;
	}

	/**
	 * Created but not started here; the caller starts the thread.
	 */
	public synchronized PlayThread getPlayThread() {
		if (null == mPlayThread)
			mPlayThread = new PlayThread(this);
		return mPlayThread;
	}

	public synchronized DecodeThread getDecodeThread() {
		if (null == mDecodeThread)
			mDecodeThread = new DecodeThread(this);
		return mDecodeThread;
	}

	public int getPlayBaudRate() {
		return mParam.XCP_getSendBaud();
	}

	public int getRecordBaudRate() {
		return mParam.XCP_getRecvBaud();
	}

	public int getDeviceOuputVoltage() {
		return mParam.XCP_getVoltage();
	}

	public int getFrameMaxLength() {
		return mParam.XCP_getFrameLength();
	}

	public int getPlaySampleFrequency() {
		return mParam.XCP_getPlaySampleFrequency();
	}

	public int getRecordSampleFrequency() {
		return mParam.XCP_getRecordSampleFrequency();
	}

	public int getAudioSource() {
		return mParam.XCP_getAudioSource();
	}

	public float getSendVolume() {
		return mParam.XCP_getSendVolume();
	}
}
