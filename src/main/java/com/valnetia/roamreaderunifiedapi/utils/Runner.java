/*
 * Runs submitted tasks one at a time, in submission order, on one daemon thread named Runner that
 * does not keep the process alive. getInstance gives the single shared instance.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work off the caller's thread, one task after another.
 */
public final class Runner {
	private static final Runner instance = new Runner();
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "Runner");
			thread.setDaemon(true);
			return thread;
		}
	});

	private Runner() {}

	public static Runner getInstance() {
		return instance;
	}

	public void run(Runnable runnable) {
		executor.execute(runnable);
	}
}
