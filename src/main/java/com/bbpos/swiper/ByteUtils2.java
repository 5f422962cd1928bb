/*
 * Converts between hex text, byte arrays and ASCII, and decrypts Triple DES CBC data under a
 * 16-byte key. The conversion helpers return null on bad or out-of-range input rather than
 * throwing, while decrypt returns an empty array on any failure.
 */
package com.bbpos.swiper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hex and ASCII conversion helpers and Triple DES decryption
 *
 */
class ByteUtils2 {

	public static byte[] hexToBytes(String s) {
		if (s == null)
			return null;

		s = s.replaceAll(" ", "");
		// Spaces are stripped first, so "0A 1f" becomes "0A1f" and yields {0x0A, 0x1F}; an odd
		// digit count returns null.
		if (s.length() % 2 != 0)
			return null;

		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < s.length() / 2; i++) {
			char highChar = s.charAt(i * 2);
			char lowChar = s.charAt(i * 2 + 1);
			byte high;
			byte low;
			if ((high = hexCharToNibble(highChar)) < 0
					|| (low = hexCharToNibble(lowChar)) < 0)
				return null;
			// The sum ranges 0..255, so the cast turns values from 0x80 up into negative bytes,
			// e.g. "ff" into -1.
			bytes[i] = (byte) ((high << 4) + low);
		}
		return bytes;
	}

	private static byte hexCharToNibble(char c) {
		if (c >= '0' && c <= '9') {
			return (byte) (c - '0');
		} else if (c >= 'a' && c <= 'f') {
			return (byte) (c - 'a' + 10);
		} else if (c >= 'A' && c <= 'F') {
			return (byte) (c - 'A' + 10);
		}
		return -1;
	}

	public static String toHex(byte[] bytes) {
		if (bytes == null)
			return null;

		StringBuilder sb = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			// Adding 0x100 forces three hex digits, and dropping the first keeps a leading zero:
			// 0x0A gives 266, "10a", "0a"; -1 gives 511, "1ff", "ff".
			int byteInt = (b & 0xff) + 0x100;
			String byteString = Integer.toString(byteInt, 16);
			sb.append(byteString.substring(1));
		}
		return sb.toString();
	}

	public static String toHexString(byte[] bytes, int start, int nBytes) {
		if (bytes == null || bytes.length == 0)
			return null;

		// A null or empty array and a range past the end both return null, not an empty string.
		if (start + nBytes > bytes.length)
			return null;

		byte[] slice = new byte[nBytes];
		for (int i = start; i < (start + nBytes); i++) {
			slice[i - start] = bytes[i];
		}
		return toHex(slice);
	}

	public static String toAsciiString(byte[] bytes, int start, int nBytes) {
		if (bytes == null || bytes.length == 0)
			return null;

		if (start + nBytes > bytes.length)
			return null;
		
		String ascii = "";
		for (int i = start; i < (start + nBytes); i++) {
			// Only bytes 1..127 are kept; zero and high-bit bytes are skipped, so {0x41, 0x00,
			// 0x42} gives "AB".
			if (bytes[i] > 0) {
				ascii += (char) bytes[i];
			}
		}
		return ascii;
	}
	
	static byte[] decrypt(byte[] key, byte[] input) {
		byte[] result = new byte[0];
		
		try {
			if (key==null || key.length==0 || input== null || input.length==0) {
				return result;
			}
			// zero-pad the input up to a multiple of the 8-byte block size
			if (input.length%8 != 0) {
				// For 13 bytes, ceil(13/8)*8 is 16, so three zero bytes follow the copied data in
				// the new array.
				int padding = (int)(Math.ceil((double)input.length/8)*8 - input.length);
				byte[] unpadded = input;
				input = new byte[unpadded.length+padding];
				System.arraycopy(unpadded, 0, input, 0, unpadded.length);
			}
			
			// expand the 16-byte double-length key to a 24-byte K1K2K1 key
			byte[] tripleKey = new byte[24];
			// Only the first 16 key bytes are used, and bytes 0..7 are repeated as the third key;
			// a shorter key makes arraycopy throw an exception not caught below.
			System.arraycopy(key, 0, tripleKey, 0, 16);
			System.arraycopy(key, 0, tripleKey, 16, 8);
			
			// The IV is eight zero bytes, and with NoPadding the output is exactly as long as the
			// padded input.
			byte[] tripleIv = new byte[8];
			IvParameterSpec ivSpec = new IvParameterSpec(tripleIv);
			SecretKeySpec keySpec = new SecretKeySpec(tripleKey, "DESede");
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			result = cipher.doFinal(input);
		} catch (InvalidKeyException e) {
			// Each caught exception leaves result as the empty array it began as.
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}

		return result;
	}
}
