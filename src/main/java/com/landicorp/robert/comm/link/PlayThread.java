/*
 * Owns one AudioTrack and a queue of encoded frames; the thread takes items in order, converts
 * them to bytes and writes them one at a time, so frames never overlap on the line. It idles until
 * ResumePlay installs a started track and runs until Stop, releasing the track on exit. After each
 * write it posts EVENT_PLAY_WRITE_COMPLETE or EVENT_PLAY_WRITE_FAIL with the frame type in arg1,
 * which is how senders learn a frame has gone out. Reset and Flush both drop frames not yet
 * written.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.Logger;

/**
 * Plays the queued frames as F2F audio through an AudioTrack, one after the other, and reports
 * each write to the routine handler.
 */
public class PlayThread extends Thread {
	/**
	 * A queued frame: its samples plus the type byte reported back with the write event.
	 */
	private static class PlayItem {
		final short[] code;
		final byte type;

		PlayItem(short[] code, byte type) {
			this.code = code;
			this.type = type;
		}
	}

	private final CSetting mSetting;
	private final F2FModem mModem;
	private final SyncQueue<PlayItem> mQueue = new SyncQueue<PlayItem>();
	private volatile AudioTrack mTrack = null;
	private volatile boolean mStop = false;

	public PlayThread(CSetting setting) {
		super("Robert.PlayThread");
		mSetting = setting;
		// Unlike the decode thread's modem this one plays, so the send volume and the baud rate
		// that sizes each bit both matter.
		mModem = new F2FModem(setting.getPlaySampleFrequency(), setting.getPlayBaudRate(), setting.getSendVolume());
	}

	public void Reset() {
		mQueue.clear();
	}

	public void Flush() {
		mQueue.clear();
	}

	public void Stop() {
		mStop = true;
		interrupt();
	}

	/**
	 * Opens and starts the AudioTrack; false (and EVENT_PLAY_INIT_FAIL) when that fails.
	 */
	public boolean ResumePlay() {
		int rate = mSetting.getPlaySampleFrequency();
		AudioTrack track = null;
		try {
			int size = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// MODE_STREAM with a buffer of at least rate/5 bytes, 8820 at 44100 Hz; write blocks
			// until the data fits in it.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, rate / 5), AudioTrack.MODE_STREAM);
			if (AudioTrack.STATE_INITIALIZED == track.getState()) {
				// The track plays before any write, so each frame goes out as soon as it is
				// written.
				track.play();
				mTrack = track;
				return true;
			}
		} catch (RuntimeException e) {
			Logger.shareInstance().writeLog("I-PlayThread.txt", "ResumePlay : " + e);
		}
		// Every failed path releases the track and posts the init failure event, which needs the
		// routine handler to be set.
		if (null != track)
			track.release();
		mSetting.getRoutineHandler().sendEmptyMessage(CRoutineHandler.EVENT_PLAY_INIT_FAIL);
		return false;
	}

	public short[] EncodeData(byte[] pack) {
		return mModem.encode(pack);
	}

	/**
	 * Milliseconds the code takes to play.
	 */
	public int PlayTime(short[] code) {
		// The long multiply keeps the product from overflowing; the 1368 samples of an empty
		// 8-byte frame at 44100 Hz give 31 ms.
		return (int) ((long) code.length * 1000 / mSetting.getPlaySampleFrequency());
	}

	public void Play(short[] code, byte type, short number) {
		// Queued behind frames not yet written; the call returns at once.
		mQueue.increase(new PlayItem(code, type));
	}

	public void Play(byte[] pack) {
		// The type is read from index 1 of the raw frame, so pack must hold at least two bytes.
		mQueue.increase(new PlayItem(EncodeData(pack), pack[1]));
	}

	@Override
	public void run() {
		while (!mStop) {
			// Waiting at most 100 ms lets the loop notice mStop even with an empty queue, and
			// Stop's interrupt also ends the wait.
			PlayItem item = mQueue.decrease(100);
			AudioTrack track = mTrack;
			// An item taken while no track is open is dropped, not kept for later.
			if (null == item || null == track)
				continue;
			// 16-bit little-endian PCM
			byte[] pcm = new byte[item.code.length * 2];
			for (int i = 0; i < item.code.length; ++i) {
				pcm[2 * i] = (byte) item.code[i];
				pcm[2 * i + 1] = (byte) (item.code[i] >> 8);
			}
			// A negative result is an AudioTrack error code and becomes EVENT_PLAY_WRITE_FAIL; any
			// count of 0 or more is reported as complete.
			int written = track.write(pcm, 0, pcm.length);
			mSetting.getRoutineHandler().obtainMessage(written < 0 ? CRoutineHandler.EVENT_PLAY_WRITE_FAIL
					: CRoutineHandler.EVENT_PLAY_WRITE_COMPLETE, item.type, 0).sendToTarget();
		}
		AudioTrack track = mTrack;
		mTrack = null;
		if (null != track)
			track.release();
	}
}
