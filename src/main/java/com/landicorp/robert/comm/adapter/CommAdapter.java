/*
 * Abstract base for a calibration run: a listener is registered first, startAdapt begins the
 * search and stopAdapt ends it, while the listener hears progress, intermediate information and a
 * final result paired with the settings found.
 */
package com.landicorp.robert.comm.adapter;

/**
 * Searches the link settings that work with the device at hand (calibration).
 *
 * @param <T>
 * the settings type
 */
public abstract class CommAdapter<T> {
	public interface ICommAdapterListener<T> {
		/**
		 * @param progress
		 * 0..1
		 */
		void onProgress(double progress);

		void onInformation(String information, T deviceInfo);

		/**
		 * @param result
		 * 0 when deviceInfo holds settings that passed, negative otherwise
		 */
		void onComplete(int result, T deviceInfo);
	}

	public abstract boolean registerAdapterListener(ICommAdapterListener<T> lsn);

	public abstract boolean startAdapt();

	public abstract void stopAdapt();
}
