/*
 * Turns a manager's asynchronous callbacks into one blocking send-and-answer call. SentRecvMSG
 * passes itself to exchangeData as the callback, then waits on a ConditionVariable that onReceive,
 * onTimeout and onError all open; only onReceive also stores an answer. mManager must be set
 * before the first call.
 */
package com.landicorp.rkmssrc;

import android.os.ConditionVariable;
import android.util.Log;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;

import java.util.ArrayList;
import java.util.List;

/**
 * One command to the device and its answer, over the manager that RKMSInjection hands in.
 */
public class DataTransfer implements CommunicationCallBack {
	public CommunicationManagerBase mManager = null;
	private final ConditionVariable answered = new ConditionVariable();
	private volatile byte[] answer = null;

	/**
	 * Sends the first len bytes of data and puts the device's answer into recv: 0 when it came
	 * within timeout milliseconds, else 1.
	 */
	public byte SentRecvMSG(byte[] data, int len, int timeout, List<Byte> recv) {
		List<Byte> send = new ArrayList<Byte>();
		for (int i = 0; i < len; i++) {
			send.add(data[i]);
		}
		// Both are reset before sending so the answer and open state left by the previous exchange
		// are not taken for this one.
		answer = null;
		answered.close();
		// The same timeout bounds the wait; a failed start, a wait that runs out, or a timeout or
		// error callback that opens the condition with answer still null all return 1 and leave
		// recv as it was.
		if (mManager.exchangeData(send, timeout, this) != 0 || !answered.block(timeout) || answer == null) {
			Log.d("RKMS_Injection&Switch", "DataTransfer:no answer");
			return 1;
		}
		recv.clear();
		for (byte b : answer) {
			recv.add(b);
		}
		return 0;
	}

	@Override
	public void onSendOK() {
	}

	@Override
	public void onReceive(byte[] data) {
		answer = data;
		answered.open();
	}

	@Override
	public void onTimeout() {
		answered.open();
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
		answered.open();
	}

	@Override
	public void onProgress(byte[] progress) {
	}
}
