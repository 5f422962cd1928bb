// Stands in for the reader's firmware loader: the download protocol of com.landicorp.download.download.
package standin;

import com.landicorp.liu.comm.api.CRC16;

/**
 * The reader's side of a firmware download, registered on a StandInReader. Requests and answers:
 * 80 (probe): 80 01. 30 43 (clear): 30 05, and a download left unfinished is forgotten.
 * 70 CRC(2) LENGTH(4) (hand shake): 70 CRC(2) FRAMES(2), the CRC16 of the file the reader is
 * taking and the 4096-byte frames of it that it holds: those of a suspended download with the
 * same CRC and length, else none. 06 46 10 04 (USB packet size): 06 46 05. 06 42 (start): 06 42.
 * Then data packets FRAME(2) FLAG 00 DATA, FLAG 80 on a frame's last one, with no answer; over
 * USB FRAME(2) FLAG|LENGTH-1 (2) DATA XOR, answered 06 05. 60 55 55 55 55 (end): 60 05 once the
 * file is whole and its CRC16 checks out, and the reader keeps it; else 60 01.
 * FF FF FF FF 53 (suspend): 06 53, keeping what came for a later hand shake.
 */
public class ReaderDownload {
	private static final int FRAME = 4096;
	/** The last file the reader took whole. */
	public volatile byte[] file = null;
	private byte[] taking = null;
	private short crc;
	private int frames = 0;
	private int frame = -1;
	private int offset = 0;
	private boolean receiving = false;

	public ReaderDownload(StandInReader reader) {
		reader.on("80", request -> 1 == request.length ? new byte[] { (byte) 0x80, 1 } : null);
		reader.on("3043", request -> {
			taking = null;
			return new byte[] { 0x30, 0x05 };
		});
		reader.on("70", request -> {
			if (request.length < 7)
				return null;
			short handshake = (short) (((request[1] & 0xFF) << 8) | (request[2] & 0xFF));
			int length = ((request[3] & 0xFF) << 24) | ((request[4] & 0xFF) << 16) | ((request[5] & 0xFF) << 8) | (request[6] & 0xFF);
			if (null == taking || crc != handshake || taking.length != length) {
				taking = new byte[length];
				crc = handshake;
				frames = 0;
			}
			return new byte[] { 0x70, request[1], request[2], (byte) (frames >> 8), (byte) frames };
		});
		reader.on("06461004", request -> new byte[] { 6, 0x46, 5 });
		reader.on("0642", request -> {
			receiving = null != taking;
			frame = -1;
			return new byte[] { 6, 0x42 };
		});
		reader.on("", this::packet);
		reader.on("6055555555", request -> {
			receiving = false;
			if (null == taking || (long) frames * FRAME < taking.length || crc != new CRC16().getCrc(taking))
				return new byte[] { 0x60, 1 };
			file = taking;
			taking = null;
			return new byte[] { 0x60, 5 };
		});
		reader.on("FFFFFFFF53", request -> {
			receiving = false;
			return new byte[] { 6, 0x53 };
		});
	}

	private byte[] packet(byte[] request) {
		if (!receiving || request.length < 4)
			return null;
		byte xor = 0;
		for (int i = 0; i < request.length - 1; i++)
			xor ^= request[i];
		boolean usb = (((request[2] & 0x7F) << 8) | (request[3] & 0xFF)) == request.length - 1 && xor == request[request.length - 1];
		int n = ((request[0] & 0xFF) << 8) | (request[1] & 0xFF);
		if (n != frame) {
			frame = n;
			offset = 0;
		}
		int length = request.length - (usb ? 5 : 4);
		int at = n * FRAME + offset;
		System.arraycopy(request, 4, taking, Math.min(at, taking.length), Math.max(0, Math.min(length, taking.length - at)));
		offset += length;
		if (0 != (request[2] & 0x80) && n == frames)
			frames++;
		return usb ? new byte[] { 6, 5 } : null;
	}
}
