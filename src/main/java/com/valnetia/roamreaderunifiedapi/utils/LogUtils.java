/*
 * Sends messages to the Android log at debug, info or error level, but only while the enabled flag
 * is on. The flag is volatile, so a switch made on one thread is seen by writers on others; it
 * starts off.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

/**
 * Logcat output of the API, off until enabled.
 */
public final class LogUtils {
	private static volatile boolean enabled = false;

	private LogUtils() {}

	public static void enableLogging(Boolean isEnabled) {
		// null counts as false.
		enabled = isEnabled != null && isEnabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void write(String tag, String message) {
		if (enabled) {
			Log.d(tag, message);
		}
	}

	public static void write(String tag, Throwable throwable) {
		if (enabled) {
			Log.d(tag, throwable.toString(), throwable);
		}
	}

	public static void writeInfo(String tag, String message) {
		if (enabled) {
			Log.i(tag, message);
		}
	}

	public static void writeError(String tag, String message) {
		if (enabled) {
			Log.e(tag, message);
		}
	}
}
