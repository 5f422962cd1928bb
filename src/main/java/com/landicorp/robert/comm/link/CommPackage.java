/*
 * Wraps one frame's bytes in a single array and reads every field from it in place. The sending
 * constructor lays out the bytes and computes the LRC; the receiving constructor keeps the array
 * as given, and check validates it before its fields are relied on. PackageTool builds and joins
 * frames with this class, and F2FModem cuts received bytes by the same header layout.
 */
package com.landicorp.robert.comm.link;

/**
 * One frame of the audio link: STX, type, frame number (2 bytes), data length (2 bytes), data,
 * LRC, then ETX for the last frame of a message or ETB for the others. The LRC is the XOR of
 * type, number, length and data.
 */
public class CommPackage {
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final byte ETB = 0x17;

	public static final byte TYPE_ACK = 0x41;
	public static final byte TYPE_CANCEL = 0x43;
	public static final byte TYPE_DATA = 0x44;
	public static final byte TYPE_MESSAGE = 0x4D;
	public static final byte TYPE_NOACK = 0x4E;
	public static final byte TYPE_PARAMETER = 0x50;
	public static final byte TYPE_SHUTDOWN = 0x53;
	/**
	 * check accepts a frame type only if it appears in this list.
	 */
	public static final byte[] COMMPACKTYPE = { TYPE_ACK, TYPE_CANCEL, TYPE_DATA, TYPE_MESSAGE,
			TYPE_NOACK, TYPE_PARAMETER, TYPE_SHUTDOWN };

	public static final int FRAME_STX_ERROR = -1;
	public static final int FRAME_LENGTH_ERROR = -2;
	public static final int FRAME_TYPE_ERROR = -3;
	public static final int FRAME_LRC_ERROR = -4;
	public static final int FRAME_ETX_ERROR = -5;

	/**
	 * The whole frame, STX through end byte; the receiving constructor keeps the caller's array
	 * without copying it.
	 */
	private final byte[] mPack;

	/**
	 * A received frame, as the demodulator cut it.
	 */
	public CommPackage(byte[] pack) {
		mPack = pack;
	}

	/**
	 * A frame to send, holding length bytes of data from offset.
	 */
	public CommPackage(byte type, short number, byte[] data, int offset, int length, boolean last) {
		// Eight bytes of overhead: STX, type, two number bytes, two length bytes, LRC and end
		// byte; 3 data bytes give an 11-byte array with data at 6..8, LRC at 9 and the end byte at
		// 10.
		mPack = new byte[length + 8];
		mPack[0] = STX;
		mPack[1] = type;
		// Number and length are written big-endian, keeping only their low 16 bits.
		mPack[2] = (byte) (number >> 8);
		mPack[3] = (byte) number;
		mPack[4] = (byte) (length >> 8);
		mPack[5] = (byte) length;
		if (length > 0)
			System.arraycopy(data, offset, mPack, 6, length);
		// The LRC is computed only after the data is copied in, because lrc() covers every byte
		// from the type up to just before the LRC slot.
		mPack[length + 6] = lrc();
		mPack[length + 7] = last ? ETX : ETB;
	}

	private byte lrc() {
		byte lrc = 0;
		// Runs from index 1 to length-3, leaving out STX, the LRC slot itself and the end byte.
		for (int i = 1; i < mPack.length - 2; ++i)
			lrc ^= mPack[i];
		return lrc;
	}

	/**
	 * 0 for a well-formed frame, otherwise the first fault found (FRAME_..._ERROR).
	 */
	public int check() {
		// Testing the size first guarantees the six header bytes exist before getFrameLength reads
		// indexes 4 and 5.
		if (mPack.length < 8 || STX != mPack[0])
			return FRAME_STX_ERROR;
		if (getFrameLength() != mPack.length - 8)
			return FRAME_LENGTH_ERROR;
		boolean known = false;
		for (byte type : COMMPACKTYPE)
			known |= type == mPack[1];
		if (!known)
			return FRAME_TYPE_ERROR;
		if (lrc() != mPack[mPack.length - 2])
			return FRAME_LRC_ERROR;
		if (ETX != mPack[mPack.length - 1] && ETB != mPack[mPack.length - 1])
			return FRAME_ETX_ERROR;
		return 0;
	}

	public boolean isLastFrame() {
		return ETX == mPack[mPack.length - 1];
	}

	public byte getFrameType() {
		return mPack[1];
	}

	public short getFrameNumber() {
		// Masking each byte before the shift keeps the low byte from sign-extending; bytes 0x01
		// and 0xFF read back as 511.
		return (short) (((mPack[2] & 0xFF) << 8) | (mPack[3] & 0xFF));
	}

	public int getFrameLength() {
		// Returned unsigned, 0..65535, unlike the frame number, which comes back as a signed
		// short.
		return ((mPack[4] & 0xFF) << 8) | (mPack[5] & 0xFF);
	}

	public byte[] getFrameData() {
		// Clamped between 0 and the bytes that actually follow the header, so even a frame that
		// failed check gives a copy without an index error.
		byte[] data = new byte[Math.max(0, Math.min(getFrameLength(), mPack.length - 8))];
		System.arraycopy(mPack, 6, data, 0, data.length);
		return data;
	}

	public byte[] getPackData() {
		// Returns the internal array itself, so changing it changes this frame.
		return mPack;
	}
}
