package com.landicorp.rkmssrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BluetoothPump;
import standin.ReaderKeyInjection;
import standin.StandInReader;
import standin.StandInRkms;

@RunWith(RobolectricTestRunner.class)
public class RKMSInjectionTest {
	private final CommunicationCallBack app = new CommunicationCallBack() {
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
	};
	private Context context;
	private BluetoothPump pump;
	private BluetoothManager manager;
	private ReaderKeyInjection reader;
	private StandInRkms rkms;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		StandInReader core = new StandInReader();
		reader = new ReaderKeyInjection(core);
		pump = new BluetoothPump(core).attach();
		manager = new BluetoothManager(context) {
		};
		assertEquals(0, manager.openDevice(core.bluetoothAddress, app));
		// the server is the same key pair as the library's keystore
		rkms = new StandInRkms(context.getAssets().open("IngenicoClient.p12"), "KEYSTORE_PASSWORD_PLACEHOLDER");
		System.setProperty("com.landicorp.rkmssrc.ip", "127.0.0.1");
		System.setProperty("com.landicorp.rkmssrc.port", String.valueOf(rkms.port()));
	}

	@After
	public void tearDown() throws Exception {
		manager.closeResource();
		pump.detach();
		rkms.close();
	}

	@Test
	public void injectsTheKeysTheServerHandsOut() {
		rkms.keys = 2;
		assertEquals(0, new RKMSInjection().InjectionJob(context, manager, "group", app));
		assertEquals(2, reader.keys.size());
		assertEquals(rkms.sent, reader.keys);
		assertTrue(reader.complete);
		assertSame(app, manager.getCallBack());
	}

	@Test
	public void anErroAnswerGivesItsMappedCode() {
		rkms.error = "13";
		assertEquals(0x57, new RKMSInjection().InjectionJob(context, manager, "group", app));
		// the reader was told
		assertEquals(1, reader.returnCode);
		assertSame(app, manager.getCallBack());
	}
}
