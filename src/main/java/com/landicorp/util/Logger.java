/*
 * A single shared ICommDebug that writes each line to logcat at debug level under one tag, with
 * the file name used as a prefix rather than as a real file.
 */
package com.landicorp.util;

import android.util.Log;

/**
 * 通信日志，按文件名分类输出到logcat
 */
public class Logger implements ICommDebug {
	private static final String TAG = "LandiComm";
	private static Logger instance = null;

	private Logger() {
	}

	/**
	 * Created on first use; the method is synchronized so that concurrent first calls get the same
	 * instance.
	 */
	public static synchronized Logger shareInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	@Override
	public void writeLog(String fileName, String log) {
		Log.d(TAG, fileName + ": " + log);
	}
}
