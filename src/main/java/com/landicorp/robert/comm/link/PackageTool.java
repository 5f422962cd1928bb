/*
 * One object does both directions of framing. Sending: PackData cuts data into CommPackage frames
 * of at most mPackSize bytes, numbered from mPackNum, which keeps counting across messages until
 * ResetContext or SetPackNum. Receiving: AddPack checks each frame, drops a data frame sent again,
 * and appends the rest to mData, which UnPackData reads once AddPack returns 0.
 */
package com.landicorp.robert.comm.link;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PackageTool implements IToolPack, IToolPackContext, IToolUnPack {
	public static final int FRAME_NOT_OVER = -10;
	public static final int FRAME_REPEAT = -11;

	/**
	 * Same as the default frame length in AudioCommParam; SetPackSize changes it.
	 */
	private int mPackSize = 512;
	private short mPackNum = 0;
	private final List<CommPackage> mPacks = new ArrayList<CommPackage>();

	private final ByteArrayOutputStream mData = new ByteArrayOutputStream();
	private CommPackage mLast = null;
	/**
	 * True when the last accepted frame ended a message, so the next frame starts a new one.
	 */
	private boolean mOver = true;

	@Override
	public void ResetContext() {
		mPacks.clear();
		mPackNum = 0;
	}

	@Override
	public void SetPackSize(int size) {
		mPackSize = size;
	}

	@Override
	public void SetPackNum(short num) {
		mPackNum = num;
	}

	@Override
	public short GetPackNum() {
		return mPackNum;
	}

	@Override
	public int PackData(byte type, byte[] data) {
		mPacks.clear();
		// A null or empty message still gets one frame, length 0 and ending in ETX, because the
		// loop body runs once before the test.
		int total = null == data ? 0 : data.length;
		int offset = 0;
		do {
			// With size 512 and 1000 bytes: frames of 512 and 488 bytes, numbered n and n+1, only
			// the second marked last.
			int length = Math.min(mPackSize, total - offset);
			// The post-increment wraps from 32767 to -32768 as a short, which keeps the same two
			// bytes on the wire.
			mPacks.add(new CommPackage(type, mPackNum++, data, offset, length, offset + length >= total));
			offset += length;
		} while (offset < total);
		return mPacks.size();
	}

	@Override
	public CommPackage GetPackByIndex(int index) {
		return mPacks.get(index);
	}

	@Override
	public int AddPack(CommPackage pack) {
		// A faulty frame is reported and leaves the message in progress untouched.
		int err = pack.check();
		if (0 != err)
			return err;
		// With no earlier frame, data is appended to mData as it stands.
		if (null != mLast) {
			// A data frame sent again because its ACK got lost is not taken twice.
			if (CommPackage.TYPE_DATA == pack.getFrameType() && CommPackage.TYPE_DATA == mLast.getFrameType()
					&& pack.getFrameNumber() == mLast.getFrameNumber())
				return FRAME_REPEAT;
			// A frame that does not follow the unfinished message starts a new one.
			if (mOver || pack.getFrameType() != mLast.getFrameType()
					|| pack.getFrameNumber() != (short) (mLast.getFrameNumber() + 1))
				mData.reset();
		}
		// Appended after the reset decision, so a frame that starts a new message becomes its
		// first part: a data frame numbered 5 after number 4 with ETB continues, while number 7
		// starts over.
		byte[] data = pack.getFrameData();
		mData.write(data, 0, data.length);
		// mLast is replaced on every accepted frame, so a repeat is caught only when it comes
		// right after the frame it repeats.
		mLast = pack;
		mOver = pack.isLastFrame();
		return mOver ? 0 : FRAME_NOT_OVER;
	}

	@Override
	public byte[] UnPackData() {
		// Returns a copy of what has been gathered; before the last frame arrives it holds only
		// part of a message.
		return mData.toByteArray();
	}
}
