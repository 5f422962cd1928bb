package com.landicorp.emv.comm.api;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.StandInReader;

/** What a transport reports to its caller, in arrival order: "sent", "progress HEX", "received HEX", "timeout", "error CODE". */
public class Exchange implements CommunicationCallBack {
	public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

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
