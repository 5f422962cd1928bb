/*
 * Helpers for log text: the caller's position in the code, and bytes as upper-case hex.
 */
package com.landicorp.util;

public class Util {
	/**
	 * 调用者所在的类、方法和行号
	 */
	public static String getMethodLine() {
		// Frame 0 is getMethodLine itself, so frame 1 is the method that called it.
		StackTraceElement[] trace = new Throwable().getStackTrace();
		// A VM may leave stack frames out, which gives the empty result.
		if (trace.length < 2) {
			return "";
		}
		StackTraceElement caller = trace[1];
		return "[" + caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber() + "] ";
	}

	/**
	 * 字节数组转十六进制字符串
	 *
	 * @param withSpace 每个字节后加空格
	 */
	public static String byte2string(byte[] data, boolean withSpace) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Example: {0x0A, (byte) 0xFF} gives "0AFF", or "0A FF " with spaces, the last space
			// kept.
			sb.append(String.format("%02X", b & 0xFF));
			if (withSpace) {
				sb.append(' ');
			}
		}
		return sb.toString();
	}
}
