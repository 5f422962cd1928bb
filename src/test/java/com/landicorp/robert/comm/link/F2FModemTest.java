/*
 * Sends a 300-byte message through PackageTool packaging and F2FModem audio coding and back. Each
 * package is encoded to PCM, decoded by a second modem, and added to an unpacker that reassembles
 * the message. The test then checks that the last package sent again counts as a repeat, and that
 * a package with one flipped bit fails its LRC.
 */
package com.landicorp.robert.comm.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class F2FModemTest {
	@Test
	public void messageInSeveralFramesCrossesTheModem() {
		byte[] message = new byte[300];
		for (int i = 0; i < message.length; ++i)
			message[i] = (byte) (i * 7);
		PackageTool packer = new PackageTool();
		packer.SetPackSize(128);
		packer.SetPackNum((short) 0x7FFF);
		// At 128 bytes a package, 300 bytes need three: 128, 128 and 44.
		assertEquals(3, packer.PackData(CommPackage.TYPE_DATA, message));

		// 48000 Hz gives 13.06 samples a bit at 3675 baud; the volume is the calibration's lowest
		F2FModem modem = new F2FModem(48000, 3675, 0.2f);
		F2FModem receiver = new F2FModem(48000, 3675, 1f);
		PackageTool unpacker = new PackageTool();
		int[] flags = new int[3];
		CommPackage last = null;
		for (int i = 0; i < 3; ++i) {
			short[] pcm = modem.encode(packer.GetPackByIndex(i).getPackData());
			List<byte[]> frames = receiver.decode(pcm, pcm.length);
			// Each package's PCM must decode to exactly one frame.
			assertEquals(1, frames.size());
			last = new CommPackage(frames.get(0));
			flags[i] = unpacker.AddPack(last);
		}
		assertArrayEquals(new int[] { PackageTool.FRAME_NOT_OVER, PackageTool.FRAME_NOT_OVER, 0 }, flags);
		assertArrayEquals(message, unpacker.UnPackData());

		// the last frame again (its ACK got lost) is a repeat; a damaged frame fails its LRC
		assertEquals(PackageTool.FRAME_REPEAT, unpacker.AddPack(last));
		byte[] damaged = last.getPackData().clone();
		// Flipping one bit of byte 7 keeps the layout but breaks the check value.
		damaged[7] ^= 0x10;
		assertEquals(CommPackage.FRAME_LRC_ERROR, unpacker.AddPack(new CommPackage(damaged)));
	}
}
