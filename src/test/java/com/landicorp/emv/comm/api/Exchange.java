/*
 * Collects a transport's callbacks as strings on one blocking queue. A test on another thread then
 * reads them in arrival order, and fails rather than hangs when one never comes.
 */
package com.landicorp.emv.comm.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInReader;

/** What a transport reports to its caller, in arrival order: "sent", "progress HEX", "received HEX", "timeout", "error CODE". */
public class Exchange implements CommunicationCallBack {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	/**
	 * Each int keeps only its low eight bits, so 0xFF becomes the byte -1.
	 */
	public static List<Byte> bytes(int... values) {
		List<Byte> list = new ArrayList<>();
		for (int v : values)
			list.add((byte) v);
		return list;
	}

	/** The next event; null after 10 s. */
	public String next() throws InterruptedException {
		// A null return makes the caller's equality assertion fail instead of waiting forever.
		return events.poll(10, TimeUnit.SECONDS);
	}

	public void onSendOK() {
		events.add("sent");
	}

	public void onProgress(byte[] data) {
		events.add("progress " + StandInReader.hex(data));
	}

	public void onReceive(byte[] data) {
		events.add("received " + StandInReader.hex(data));
	}

	public void onTimeout() {
		events.add("timeout");
	}

	public void onError(int code, String description) {
		events.add("error " + code);
	}
}
