/*
 * A sink for communication log lines, each tagged with a file name.
 */
package com.landicorp.util;

/**
 * 通信调试日志
 */
public interface ICommDebug {
	void writeLog(String fileName, String log);
}
