/*
 * Callbacks a firmware download reports through: progress counts, completion, or an error code.
 */
package com.landicorp.emv.comm.api;

/**
 * Events of a firmware download.
 */
public interface DownloadCallback {
	void onDownloadProgress(int current, int total);

	void onDownloadComplete();

	void onDownloadError(int code);
}
