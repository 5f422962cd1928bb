/*
 * Checks a UNS package that is read whole into memory, and reads its sub file table. Both public
 * methods read the file afresh and run checkUns. checkUns returns either the sub file count or a
 * negative error code, so a caller tells the two apart by sign. A version is looked up only after
 * checkUns has shown that every table entry lies inside the file.
 */
package com.landicorp.uns;

import com.landicorp.download.download;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads a UNS package as download does: "LANDI-UNS" in bytes 0-15, the CRC16 of bytes 18 to the
 * end in bytes 16 (low) and 17 (high), the sub file count in bytes 18-19 (low byte first), and from
 * byte 128 one 32-byte entry per sub file: its offset, then its length (4 bytes each, low byte
 * first). The first 16 bytes of a sub file name it with its version, NAME_VERSION, zero padded.
 * Errors are download's codes.
 */
public class unsUtil {
	/**
	 * These are download's own values, so a caller can pass them on unchanged as download results.
	 */
	public static final int UNS_ERROR_NOT_UNS_FILE = download.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
	public static final int UNS_ERROR_FILE_OPERATE_FAILED = download.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
	public static final int UNS_ERROR_CRC_ERROR = download.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;

	/**
	 * The number of sub files, or a negative error code when the file is no valid UNS package.
	 */
	public int unsUtil_GetSubFileCount(String path) {
		return checkUns(readFile(path));
	}

	/**
	 * The NAME_VERSION text of sub file index, or null when the package or the index is bad.
	 */
	public String unsUtil_GetSubFileVersionInfo(String path, int index) {
		byte[] uns = readFile(path);
		// A negative error code from checkUns makes every index from 0 up fail this test, so a bad
		// package also gives null.
		if (index < 0 || index >= checkUns(uns)) {
			return null;
		}
		// trim drops the zero padding as well as spaces, because it strips every char at or below
		// U+0020.
		return new String(uns, readInt(uns, 128 + 32 * index), 0x10, StandardCharsets.UTF_8).trim();
	}

	private int checkUns(byte[] uns) {
		if (uns == null) {
			return UNS_ERROR_FILE_OPERATE_FAILED;
		}
		// At least 20 bytes are needed for the header up to the count. The magic text may sit
		// anywhere in the first 16 bytes.
		if (uns.length < 20 || !new String(uns, 0, 0x10, StandardCharsets.UTF_8).contains("LANDI-UNS")) {
			BluetoothLog.e("unsUtil", "not uns file");
			return UNS_ERROR_NOT_UNS_FILE;
		}
		// The CRC covers the count, the table and the sub files, but not the magic text or the two
		// CRC bytes themselves.
		short crc = new CRC16().getCrc(Arrays.copyOfRange(uns, 18, uns.length));
		if (uns[16] != (byte) crc || uns[17] != (byte) (crc >> 8)) {
			BluetoothLog.e("unsUtil", "uns CRC wrong");
			return UNS_ERROR_CRC_ERROR;
		}
		// Example: bytes 18-19 of 03 00 give 3 sub files, with entries at 128, 160 and 192.
		int fileNum = (uns[18] & 0xff) + ((uns[19] & 0xff) << 8);
		for (int k = 0; k < fileNum; k++) {
			// Entry k spans bytes 128+32k to 135+32k, so its last byte must be inside the file
			// before readInt touches it.
			if (135 + 32 * k >= uns.length) {
				return UNS_ERROR_NOT_UNS_FILE;
			}
			int fileOffSet = readInt(uns, 128 + 32 * k);
			int fileLen = readInt(uns, 132 + 32 * k);
			// The sum is taken as a long so that a large offset plus a length can't wrap past int.
			// A sub file shorter than 16 bytes is refused, so the name read later never leaves the
			// array.
			if (fileOffSet < 0 || fileLen < 0x10 || (long) fileOffSet + fileLen > uns.length) {
				BluetoothLog.e("unsUtil", "k=" + k + ",sub file out of range");
				return UNS_ERROR_NOT_UNS_FILE;
			}
		}
		return fileNum;
	}

	private static int readInt(byte[] data, int pos) {
		// Reads low byte first; for example, 00 02 00 00 gives 512. A set top bit gives a negative
		// int, which checkUns refuses as an offset.
		return (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
	}

	/**
	 * Returns null on any read failure, and checkUns turns that into
	 * UNS_ERROR_FILE_OPERATE_FAILED.
	 */
	private static byte[] readFile(String path) {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			byte[] data = new byte[(int) file.length()];
			file.readFully(data);
			return data;
		} catch (IOException e) {
			BluetoothLog.e("unsUtil", "read " + path + " failed: " + e);
			return null;
		}
	}
}
