/*
 * Pulls recorded audio through F2FModem and hands complete frames to readers through a SyncQueue.
 * The thread is started once and runs until Stop; it idles until ResumeDecode installs an
 * AudioRecord, then reads about 10 ms of samples a pass and queues each frame the modem completes.
 * A read error ends the loop, and the recording is released on the way out. Readers take frames
 * with GetDataFromDecodeQueue, and Reset drops frames heard but not yet read.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.Logger;

/**
 * Records with an AudioRecord, demodulates the F2F audio and queues the frames it cuts.
 */
public class DecodeThread extends Thread {
	private final CSetting mSetting;
	private final F2FModem mModem;
	private final SyncQueue<byte[]> mQueue = new SyncQueue<byte[]>();
	private volatile AudioRecord mRecord = null;
	private volatile boolean mStop = false;

	public DecodeThread(CSetting setting) {
		super("Robert.DecodeThread");
		mSetting = setting;
		// Only decode is called on this modem, and it reads neither the baud rate nor the volume;
		// both matter only to encode.
		mModem = new F2FModem(setting.getRecordSampleFrequency(), setting.getRecordBaudRate(), 1f);
	}

	public void Reset() {
		mQueue.clear();
	}

	public void Stop() {
		mStop = true;
		interrupt();
	}

	/**
	 * Opens the AudioRecord and starts recording; false (and EVENT_RECORD_INIT_FAIL) when that
	 * fails.
	 */
	public boolean ResumeDecode() {
		int rate = mSetting.getRecordSampleFrequency();
		AudioRecord record = null;
		try {
			int size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The buffer is at least rate/5 bytes, 8820 at 44100 Hz, even where the platform
			// minimum is smaller.
			record = new AudioRecord(mSetting.getAudioSource(), rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, rate / 5));
			if (AudioRecord.STATE_INITIALIZED == record.getState()) {
				record.startRecording();
				if (AudioRecord.RECORDSTATE_RECORDING == record.getRecordingState()) {
					// Published only once recording has really started, so run never reads from a
					// record that failed to start.
					mRecord = record;
					return true;
				}
			}
		} catch (RuntimeException e) {
			Logger.shareInstance().writeLog("I-DecodeThread.txt", "ResumeDecode : " + e);
		}
		// Every path that did not return true releases the half-opened record and posts the
		// failure event, which needs the routine handler to be set.
		if (null != record)
			record.release();
		mSetting.getRoutineHandler().sendEmptyMessage(CRoutineHandler.EVENT_RECORD_INIT_FAIL);
		return false;
	}

	/**
	 * The next frame heard, waiting up to timeout ms (0: without limit); null on timeout or
	 * interrupt.
	 */
	public byte[] GetDataFromDecodeQueue(long timeout) {
		return mQueue.decrease(timeout);
	}

	@Override
	public void run() {
		// 10 ms of samples a read
		short[] buffer = new short[Math.max(1, mSetting.getRecordSampleFrequency() / 100)];
		while (!mStop) {
			// Copied to a local so the null check and the read use the same instance.
			AudioRecord record = mRecord;
			if (null == record) {
				try {
					// Waits for ResumeDecode to provide a record; Stop's interrupt ends the sleep
					// early and the loop condition then exits.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Stop interrupts
				}
				continue;
			}
			int read = record.read(buffer, 0, buffer.length);
			// A negative read is an AudioRecord error code, and decoding stops for good.
			if (read < 0) {
				Logger.shareInstance().writeLog("I-DecodeThread.txt", "AudioRecord read fail : " + read);
				break;
			}
			// The modem keeps its state between calls, so a frame whose samples span several reads
			// still completes.
			for (byte[] frame : mModem.decode(buffer, read))
				mQueue.increase(frame);
		}
		// The field is cleared before release so it never holds a released record.
		AudioRecord record = mRecord;
		mRecord = null;
		if (null != record)
			record.release();
	}
}
