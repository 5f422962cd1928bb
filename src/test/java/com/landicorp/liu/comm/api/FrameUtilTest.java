/*
 * Checks FrameUtil's framing. It covers splitting a message into numbered frames and reassembling
 * it, the error code for each damaged field, repeated and out-of-order frame numbers, the protocol
 * setting, a Bluetooth frame read from a stream, and the 11-bit groups of the bit encoding.
 * FrameUtil keeps its state in static members, so each test first sets the state it relies on with
 * init or setSendFrameNumber. Tests that reassemble frames also call resetRecvDataFlag.
 */
package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertEquals;

import com.landicorp.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameUtilTest {

	private static List<Byte> bytes(int... values) {
		List<Byte> list = new ArrayList<Byte>();
		for (int value : values) {
			list.add((byte) value);
		}
		return list;
	}

	/** The frame as the wire carries it: STX type number length data LRC, then ETB or ETX. */
	private static List<Byte> wire(CommFrame frame, boolean last) {
		// Frame number and length go high byte first; casting each int to a byte keeps its low
		// eight bits.
		List<Byte> wire = bytes(0x02, frame.getFrameType(), frame.getFrameNumber() >> 8, frame.getFrameNumber(),
				frame.getFrameLength() >> 8, frame.getFrameLength());
		if (frame.getFrameData() != null)
			wire.addAll(frame.getFrameData());
		// ETX 0x03 ends the last frame of a message and ETB 0x17 every other one; UnPackFrame
		// answers FRAME_NOT_OVER for the ETB frames.
		wire.addAll(bytes(frame.getFrameLRC(), last ? 0x03 : 0x17));
		return wire;
	}

	@Test
	public void packsAMessageIntoFramesAndUnpacksIt() {
		FrameUtil.init(4, (short) 0x10, (short) 0, (byte) 1);
		FrameUtil.resetRecvDataFlag();
		List<Byte> message = bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);

		List<CommFrame> frames = FrameUtil.PackFrame(new CommData((byte) 0x44, message));

		// With 4 as init's first argument, the ten bytes split into frames of 4, 4 and 2, which is
		// why the last frame carries 9 and 10.
		assertEquals(3, frames.size());
		assertEquals(0x18, frames.get(0).getFrameNumber());
		// Frames are numbered one after another: 0x18, 0x19, 0x1A.
		assertEquals(0x1A, frames.get(2).getFrameNumber());
		assertEquals(bytes(9, 10), frames.get(2).getFrameData());
		CommData received = new CommData((byte) 0, null);
		assertEquals(FrameUtil.FRAME_NOT_OVER, FrameUtil.UnPackFrame(wire(frames.get(0), false), received));
		assertEquals(FrameUtil.FRAME_NOT_OVER, FrameUtil.UnPackFrame(wire(frames.get(1), false), received));
		assertEquals(FrameUtil.SUCCESS, FrameUtil.UnPackFrame(wire(frames.get(2), true), received));
		assertEquals(0x44, received.getType());
		assertEquals(message, received.getData());
		// After the last frame the expected receive number is one past it, 0x1B.
		assertEquals(0x1B, FrameUtil.getRecvFrameNumber());
	}

	@Test
	public void reportsErrorCodes() {
		FrameUtil.init(4, (short) 0, (short) 0, (byte) 0);
		List<Byte> good = wire(FrameUtil.PackFrame(new CommData((byte) 0x44, bytes(0x10))).get(0), true);
		// Layout of this frame: STX 02, type 44, number 5A5A, length 0001, data 10, LRC 55, ETX
		// 03; the indexes changed below point into this list.
		assertEquals(bytes(0x02, 0x44, 0x5A, 0x5A, 0, 1, 0x10, 0x55, 0x03), good);
		CommData received = new CommData((byte) 0, null);
		assertEquals(FrameUtil.SUCCESS, FrameUtil.UnPackFrame(good, received));
		assertEquals(bytes(0x10), received.getData());

		// A lone STX is shorter than any frame and fails on length.
		assertEquals(FrameUtil.FRAME_LENGTH_ERROR, FrameUtil.UnPackFrame(bytes(0x02), received));
		assertEquals(FrameUtil.FRAME_STX_ERROR, FrameUtil.UnPackFrame(changed(good, 0, 0x01), received));
		assertEquals(FrameUtil.FRAME_TYPE_ERROR, FrameUtil.UnPackFrame(changed(good, 1, 0x45), received));
		// Index 5 is the length's low byte: 2 announces two data bytes where only one follows.
		assertEquals(FrameUtil.FRAME_LENGTH_ERROR, FrameUtil.UnPackFrame(changed(good, 5, 2), received));
		// Changing the data byte from 0x10 to 0x11 keeps the layout valid, so only the LRC no
		// longer matches.
		assertEquals(FrameUtil.FRAME_LRC_ERROR, FrameUtil.UnPackFrame(changed(good, 6, 0x11), received));
		// Index 8 is the end byte, and 0x04 is neither ETX nor ETB.
		assertEquals(FrameUtil.FRAME_ETX_ERROR, FrameUtil.UnPackFrame(changed(good, 8, 0x04), received));
		// a Message frame's faults are ignored rather than reported
		assertEquals(FrameUtil.FRAME_IGNORE_ERROR, FrameUtil.UnPackFrame(changed(good, 1, 0x4D), received));

		// Re-initialising and resetting the receive flag gives a fresh receive state for the
		// numbering checks below.
		FrameUtil.init(4, (short) 0, (short) 0, (byte) 1);
		FrameUtil.resetRecvDataFlag();
		List<Byte> single = wire(FrameUtil.PackFrame(new CommData((byte) 0x44, bytes(1))).get(0), true);
		assertEquals(FrameUtil.SUCCESS, FrameUtil.UnPackFrame(single, received));
		assertEquals(FrameUtil.FRAME_REPEAT, FrameUtil.UnPackFrame(single, received));
		// a sub-frame numbered 16 while 9 is expected
		List<Byte> stray = wire(FrameUtil.PackFrame(new CommData((byte) 0x44, bytes(1, 2, 3, 4, 5))).get(0), false);
		// Five bytes split into a frame of 4 and a frame of 1; only the first, marked ETB, is
		// offered.
		assertEquals(FrameUtil.FRAME_NUMBER_ERROR, FrameUtil.UnPackFrame(stray, received));

		FrameUtil.setCommProtocol((byte) 2);
		// The same bytes that decoded under protocol 0 now fail with FRAME_PROTOCOL_ERROR.
		assertEquals(FrameUtil.FRAME_PROTOCOL_ERROR, FrameUtil.UnPackFrame(good, received));
	}

	private static List<Byte> changed(List<Byte> frame, int index, int value) {
		// The list is copied so good itself stays unchanged for the next case.
		List<Byte> copy = new ArrayList<Byte>(frame);
		copy.set(index, (byte) value);
		return copy;
	}

	@Test
	public void unpacksABluetoothFrameNumberedFrom8000() throws Exception {
		// As a short, 0x8000 has its sign bit set and is negative; the frame must still unpack.
		FrameUtil.setSendFrameNumber((short) 0x8000);
		List<Byte> sent = wire(FrameUtil.PackBluetoothFrame(new CommData((byte) 0x44, bytes(0x10))), true);
		CommData received = FrameUtil.UnPackBluetoothFrame(new ByteArrayInputStream(StringUtil.ByteList2byteArray(sent)), 1000);
		assertEquals(bytes(0x10), received.getData());
	}

	@Test
	public void rejectsABitGroupWithABadParityOrStopBit() {
		// Six bytes become 66 bits, 11 for each byte, so the sixth byte's group is bits 55 to 65.
		BitSet set = FrameUtil.Frame2Bit(bytes(1, 2, 3, 4, 5, 6));
		StringBuilder bits = new StringBuilder();
		for (int i = 0; i < 66; i++)
			bits.append(set.get(i) ? '1' : '0');
		assertEquals(FrameUtil.SUCCESS, FrameUtil.Bit2Frame(bits.toString(), new ArrayList<Byte>()));
		// the sixth group: 6 has two ones, so its parity bit (64) is 0; its stop bit is 65
		bits.setCharAt(64, '1');
		assertEquals(FrameUtil.BIT_LRC_ERROR, FrameUtil.Bit2Frame(bits.toString(), new ArrayList<Byte>()));
		int[] ints = new int[66];
		for (int i = 0; i < 66; i++)
			ints[i] = bits.charAt(i) - '0';
		// The int[] overload, given the same damaged bits and their count, reports the same error.
		assertEquals(FrameUtil.BIT_LRC_ERROR, FrameUtil.Bit2Frame(ints, 66, new ArrayList<Byte>()));
		bits.setCharAt(64, '0');
		// With parity restored, clearing the stop bit gives BIT_ETX_ERROR instead, so each check
		// is seen on its own.
		bits.setCharAt(65, '0');
		assertEquals(FrameUtil.BIT_ETX_ERROR, FrameUtil.Bit2Frame(bits.toString(), new ArrayList<Byte>()));
	}
}
