/*
 * Thin static wrappers that pass a tag and message straight to Android's warning and error log
 * levels.
 */
package com.landicorp.liu.comm.api;

import android.util.Log;

/**
 * 蓝牙通信日志，输出到logcat
 */
public class BluetoothLog {

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
