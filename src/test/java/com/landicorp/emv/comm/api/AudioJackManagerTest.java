package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AudioJackPump;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class AudioJackManagerTest {
	/** Something in the headset jack that does not answer the hand shake. */
	@Test
	public void aSilentReaderFailsTheHandShake() {
		Context context = RuntimeEnvironment.getApplication();
		AudioJackPump pump = new AudioJackPump(new StandInReader()).attach();
		pump.plug(context, true);
		pump.detach();
		// not the singleton: it would keep an earlier test's context
		AudioJackManager manager = new AudioJackManager(context);
		assertEquals(AudioJackManager.ERROR_AUDIOJACK_SHAKE_FAIL, manager.openDevice("", null, new CommunicationCallBack() {
			public void onSendOK() {
			}

			public void onProgress(byte[] data) {
			}

			public void onReceive(byte[] data) {
			}

			public void onTimeout() {
			}

			public void onError(int code, String description) {
			}
		}, CommunicationMode.MODE_DUPLEX, 500));
		assertFalse(manager.isConnected());
		manager.closeResource();
	}
}
