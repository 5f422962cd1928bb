/*
 * Runs RKMSInjection.InjectionJob over an open Bluetooth link against a StandInRkms server. It
 * checks the code returned for a server error answer, a keystore password that does not open, and
 * a server that hangs up mid answer. setUp passes the reader to a new ReaderKeyInjection, opens
 * the link, starts the server from the asset keystore, and publishes its port in a system
 * property. tearDown closes the link, pump and server, and clears the password property one test
 * sets.
 */
package com.landicorp.rkmssrc;

import static org.junit.Assert.assertEquals;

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
	private StandInRkms rkms;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		StandInReader reader = new StandInReader();
		// The object is not kept; only its constructor's effect on the reader matters.
		new ReaderKeyInjection(reader);
		pump = new BluetoothPump(reader).attach();
		manager = new BluetoothManager(context) {
		};
		assertEquals(0, manager.openDevice(reader.bluetoothAddress, app));
		// the server is the same key pair as the library's keystore
		rkms = new StandInRkms(context.getAssets().open("IngenicoClient.p12"), "KEYSTORE_PASSWORD_PLACEHOLDER");
		// The port goes through a system property so that the job reaches this test's server.
		System.setProperty("com.landicorp.rkmssrc.port", String.valueOf(rkms.port()));
	}

	@After
	public void tearDown() throws Exception {
		manager.closeResource();
		pump.detach();
		rkms.close();
		System.clearProperty("com.landicorp.rkmssrc.password");
	}

	@Test
	public void anErroAnswerGivesItsMappedCode() {
		rkms.error = "13";
		// The server's error "13" must come back mapped to 0x57.
		assertEquals(0x57, new RKMSInjection().InjectionJob(context, manager, "group", app));
	}

	/**
	 * The 10 s limit fails the test if the job hangs instead of returning.
	 */
	@Test(timeout = 10000)
	public void aKeystoreThatDoesNotOpenFailsTheConnection() {
		System.setProperty("com.landicorp.rkmssrc.password", "not its password");
		assertEquals(66, new RKMSInjection().InjectionJob(context, manager, "group", app));
	}

	@Test(timeout = 10000)
	public void aServerThatHangsUpMidAnswerFails() {
		rkms.hangUp = true;
		assertEquals(70, new RKMSInjection().InjectionJob(context, manager, "group", app));
	}
}
