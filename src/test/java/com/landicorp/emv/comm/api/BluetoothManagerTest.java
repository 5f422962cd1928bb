package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.BluetoothPump;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
	@Test
	public void masterSlaveTimesOutAndOpenErrors() throws Exception {
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		CommunicationCallBack callback = new CommunicationCallBack() {
			public void onSendOK() {
				events.add("sent");
			}

			public void onProgress(byte[] data) {
			}

			public void onReceive(byte[] data) {
			}

			public void onTimeout() {
				events.add("timeout");
			}

			public void onError(int code, String description) {
			}
		};
		StandInReader reader = new StandInReader();
		BluetoothPump pump = new BluetoothPump(reader).attach();
		// not the singleton: it would keep an earlier test's context
		BluetoothManager manager = new BluetoothManager(RuntimeEnvironment.getApplication());
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_INVALID_ADDRESS, manager.openDevice("reader", callback));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_NOT_ENABLED, manager.openDevice(reader.bluetoothAddress, callback));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		assertEquals(0, manager.openDevice(reader.bluetoothAddress, callback, CommunicationMode.MODE_MASTERSLAVE));
		// a request the reader has no command for: no answer
		assertEquals(0, manager.exchangeData(new ArrayList<>(List.of((byte) 0, (byte) 1)), 200, callback));
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_EXCHANGE_NOT_COMPLETE, manager.exchangeData(new ArrayList<>(List.of((byte) 1)), 200, callback));
		assertEquals("sent", events.poll(5, TimeUnit.SECONDS));
		assertEquals("timeout", events.poll(5, TimeUnit.SECONDS));

		manager.closeDevice();
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_DEVICE_NOT_OPEN, manager.exchangeData(new ArrayList<>(List.of((byte) 1)), 5000, callback));
		manager.closeResource();
		pump.detach();
	}
}
