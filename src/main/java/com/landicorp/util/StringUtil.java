/*
 * Converts byte lists to arrays and bytes to hex text; the hex comes from Util.byte2string.
 */
package com.landicorp.util;

import java.util.List;

public class StringUtil {
	public static byte[] ByteList2byteArray(List<Byte> list) {
		byte[] data = new byte[list.size()];
		for (int i = 0; i < data.length; i++) {
			// A null element in the list throws NullPointerException when it is unboxed.
			data[i] = list.get(i);
		}
		return data;
	}

	public static String byte2HexStr(byte[] data, boolean withSpace) {
		return Util.byte2string(data, withSpace);
	}
}
