/*
 * encode turns one frame into a complete PCM burst in a single call and keeps no state; decode is
 * fed successive sample blocks and carries its state across calls. Decoding runs in stages: level
 * crossings give runs measured in samples, hunt learns the half-cell length from the lead-in,
 * interval sorts each run into a half or whole cell and yields bits, bit assembles and checks
 * 11-bit bytes, and addByte grows frames to the length in their header. lose resets every stage
 * after silence or a run that fits no cell. The stages share mutable fields without locking.
 */
package com.landicorp.robert.comm.link;

import java.util.ArrayList;
import java.util.List;

/**
 * The F2F (Aiken biphase) modem of the audio link, used by PlayThread and DecodeThread alike.
 * Every bit cell starts with a level change, and a 1 changes the level again in its middle. A byte
 * is 11 bits: start 0, 8 data bits LSB first, odd parity, stop 1. One frame is played as silence,
 * a run of 1s (the receiver takes its clock from it), the bytes, two 1s and silence again. The
 * demodulator needs no baud rate: it follows the clock of what it hears, and cuts the bytes into
 * frames (STX, type, number, length, data, LRC, ETX or ETB).
 */
public class F2FModem {
	/**
	 * Sixteen 1s give 32 half-cell runs, room for hunt's eight in a row even if the first few are
	 * lost while the level settles.
	 */
	private static final int LEAD_BITS = 16;
	private static final int TAIL_BITS = 2;
	private static final int SILENT_BITS = 4;
	/** A level change is counted once the signal passes this far over zero. */
	private static final int THRESHOLD = 1024;

	private final int mSampleRate;
	private final int mBaud;
	private final int mAmplitude;

	/**
	 * Last level seen: 1 or -1, and 0 before the first crossing and after silence, when no run is
	 * measured.
	 */
	private int mLevel = 0;
	/**
	 * Samples since the last level change.
	 */
	private int mRun = 0;
	/** Half a bit cell in samples; 0 while the clock is unknown. */
	private double mHalf = 0;
	/**
	 * Sum and count of the runs that have agreed with their running average while the clock is
	 * being learned.
	 */
	private double mHuntSum = 0;
	private int mHuntCount = 0;
	/**
	 * True after the first short run of a 1 cell, while its second half is awaited.
	 */
	private boolean mHalfPending = false;
	/** Bits of the byte being read, -1 between bytes. */
	private int mBitCount = -1;
	private int mBits = 0;
	/**
	 * The six header bytes, held until the length field is known and the frame can be sized.
	 */
	private final byte[] mHead = new byte[6];
	private byte[] mFrame = null;
	/**
	 * Bytes of the current frame received so far; 0 means waiting for STX.
	 */
	private int mFill = 0;
	/**
	 * Frames completed during the current decode call, replaced at the start of every call.
	 */
	private List<byte[]> mFrames = null;

	/**
	 * @param volume
	 * 0..1, the share of full scale played
	 */
	public F2FModem(int sampleRate, int baud, float volume) {
		mSampleRate = sampleRate;
		mBaud = baud;
		// 30000 stays under the 16-bit limit of 32767; volume 0.5 gives plus or minus 15000, and
		// values outside 0..1 are clamped.
		mAmplitude = (int) (30000 * Math.max(0f, Math.min(1f, volume)));
	}

//============================================Modulator================================================
	public short[] encode(byte[] frame) {
		// At the defaults 44100/3675 is exactly 12 samples a bit, so a cell is two 6-sample halves
		// and the silence on each side is 48 samples.
		double perBit = (double) mSampleRate / mBaud;
		int silent = (int) (SILENT_BITS * perBit);
		// An 8-byte frame with no data is 16 + 88 + 2 = 106 bits, 1272 samples at the defaults
		// plus 96 of silence; rounding each edge from i*perBit keeps fractional bit lengths from
		// drifting.
		int bits = LEAD_BITS + frame.length * 11 + TAIL_BITS;
		// ceil leaves room for the last rounded edge, and the new array is all zeros, so both
		// silences need no writing.
		short[] pcm = new short[2 * silent + (int) Math.ceil(bits * perBit)];
		int level = mAmplitude;
		for (int i = 0; i < bits; ++i) {
			int start = silent + (int) Math.round(i * perBit);
			int mid = silent + (int) Math.round((i + 0.5) * perBit);
			int end = silent + (int) Math.round((i + 1) * perBit);
			// Every cell begins by flipping the level, which is what lets the decoder find cell
			// edges.
			level = -level;
			fill(pcm, start, mid, level);
			// A 1 flips again at mid-cell and becomes two half-length runs; a 0 holds for the
			// whole cell.
			if (1 == bitAt(frame, i))
				level = -level;
			fill(pcm, mid, end, level);
		}
		return pcm;
	}

	private static void fill(short[] pcm, int from, int to, int level) {
		for (int i = from; i < to; ++i)
			pcm[i] = (short) level;
	}

	private static int bitAt(byte[] frame, int i) {
		if (i < LEAD_BITS)
			return 1;
		// Each byte takes 11 positions: 0 start, 1..8 data, 9 parity, 10 stop; bit 27 is 27-16 =
		// 11, byte 1 at position 0, its start bit.
		int byteIndex = (i - LEAD_BITS) / 11;
		int bitInByte = (i - LEAD_BITS) % 11;
		// Positions past the last byte are the two tail 1s.
		if (byteIndex >= frame.length || 10 == bitInByte)
			return 1;
		if (0 == bitInByte)
			return 0;
		// Parity makes the count of ones over data and parity odd: 0x03 has two ones, so parity is
		// 1 and the nine bits hold three.
		if (9 == bitInByte)
			return 1 ^ (Integer.bitCount(frame[byteIndex] & 0xFF) & 1);
		// Position p carries data bit p-1; for 0x02 position 2 is 1.
		return (frame[byteIndex] >> (bitInByte - 1)) & 1;
	}

//============================================Demodulator==============================================
	/**
	 * Feeds recorded samples; returns the frames they completed, often none.
	 */
	public List<byte[]> decode(short[] pcm, int length) {
		mFrames = new ArrayList<byte[]>();
		for (int i = 0; i < length; ++i) {
			int sample = pcm[i];
			++mRun;
			// A crossing counts only when the sample passes the threshold on the side opposite
			// mLevel, so small swings near zero just lengthen the run.
			if ((sample > THRESHOLD && mLevel <= 0) || (sample < -THRESHOLD && mLevel >= 0)) {
				// The first crossing after silence has no earlier edge to measure from, so it only
				// sets the level.
				if (0 != mLevel)
					interval(mRun);
				mLevel = sample > 0 ? 1 : -1;
				mRun = 0;
			} else if (mHalf > 0 && mRun > 6 * mHalf) {
				// silence: the burst is over
				lose();
				// More than six halves, three cells, without a crossing means the burst is over,
				// 37 samples at a 6-sample half; with mLevel at 0 the next burst's first crossing
				// only sets the level.
				mLevel = 0;
			}
		}
		return mFrames;
	}

	private void interval(int run) {
		if (mHalf <= 0) {
			hunt(run);
		} else if (run < 1.5 * mHalf) {
			// Under 1.5 halves is a half and under 3 a whole cell; at mHalf 6, runs of 1..8 are
			// halves, 9..17 whole cells and 18 or more reset everything. Each run moves the
			// estimate an eighth of the way toward what it measured, so the clock follows slow
			// drift.
			mHalf += (run - mHalf) / 8;
			// Two halves in a row make one 1; the first only sets the flag.
			mHalfPending = !mHalfPending;
			if (!mHalfPending)
				bit(1);
		} else if (run < 3 * mHalf) {
			// A whole cell counts as two halves for the clock update.
			mHalf += (run / 2.0 - mHalf) / 8;
			// Between bytes a lone half only means the 1s were paired from the wrong edge.
			if (mHalfPending && mBitCount >= 0) {
				// Inside a byte a lone half cannot be decoded, so the frame in progress is
				// abandoned.
				lose();
				return;
			}
			// Between bytes the lone half is dropped and decoding goes on with this 0 as the next
			// start bit.
			mHalfPending = false;
			bit(0);
		} else {
			// Too long for any cell.
			lose();
		}
	}

	/**
	 * Takes the clock from eight like intervals in a row: the halves of the lead-in 1s.
	 */
	private void hunt(int run) {
		// A run more than a quarter away from the current average restarts the count; at average
		// 6, runs of 5 to 7 agree.
		if (mHuntCount > 0 && Math.abs(run - mHuntSum / mHuntCount) > mHuntSum / mHuntCount / 4) {
			mHuntSum = 0;
			mHuntCount = 0;
		}
		mHuntSum += run;
		if (++mHuntCount >= 8) {
			// After eight agreeing runs their average becomes the half-cell length and bit
			// decoding begins.
			mHalf = mHuntSum / mHuntCount;
			mHuntSum = 0;
			mHuntCount = 0;
		}
	}

	private void bit(int bit) {
		// Between bytes 1s are idle and ignored; the first 0 is the start bit and is not stored.
		if (mBitCount < 0) {
			if (0 == bit) {
				mBitCount = 0;
				mBits = 0;
			}
			return;
		}
		// Bits fill from bit 0 upward in arrival order, so the data lands LSB first in bits 0-7.
		mBits |= bit << mBitCount;
		if (++mBitCount < 10)
			return;
		// Ten bits after the start complete a byte. A zero stop bit or an even count over data and
		// parity drops the frame in progress by setting mFill to 0; 0x03 with parity 1 and stop 1
		// passes.
		mBitCount = -1;
		// bits 0-7 data, 8 parity, 9 stop
		if (0 == (mBits & 0x200) || 0 == (Integer.bitCount(mBits & 0x1FF) & 1))
			mFill = 0;
		else
			addByte((byte) mBits);
	}

	private void addByte(byte b) {
		// Bytes before an STX are skipped, so noise or the rest of a dropped frame cannot start a
		// frame.
		if (0 == mFill && CommPackage.STX != b)
			return;
		if (mFill < mHead.length) {
			mHead[mFill++] = b;
			if (mFill == mHead.length) {
				// Sized from the big-endian length plus 8 overhead bytes; a length field of 3
				// gives 11.
				mFrame = new byte[(((mHead[4] & 0xFF) << 8) | (mHead[5] & 0xFF)) + 8];
				System.arraycopy(mHead, 0, mFrame, 0, mHead.length);
			}
			return;
		}
		mFrame[mFill++] = b;
		// A complete frame is handed out and the next begins at a fresh STX; type, LRC and end
		// byte are not checked here, only by CommPackage.check.
		if (mFill == mFrame.length) {
			mFrames.add(mFrame);
			mFill = 0;
		}
	}

	private void lose() {
		// The clock is forgotten too, so the next burst needs a new lead-in before any bits
		// decode.
		mHalf = 0;
		mHuntSum = 0;
		mHuntCount = 0;
		mHalfPending = false;
		mBitCount = -1;
		mFill = 0;
	}
}
