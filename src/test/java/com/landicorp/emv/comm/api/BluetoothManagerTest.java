package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.BluetoothPump;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private final CommunicationCallBack callback = new CommunicationCallBack() {
		@Override
		public void onSendOK() {
			events.add("sent");
		}

		@Override
		public void onProgress(byte[] data) {
			events.add("progress " + StandInReader.hex(data));
		}

		@Override
		public void onReceive(byte[] data) {
			events.add("received " + (data.length > 8 ? data.length + " bytes" : StandInReader.hex(data)));
		}

		@Override
		public void onTimeout() {
			events.add("timeout");
		}

		@Override
		public void onError(int code, String description) {
			events.add("error " + code);
		}
	};
	private Context context;
	private StandInReader reader;
	private BluetoothPump pump;
	private BluetoothManager manager;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		reader = new StandInReader();
		pump = new BluetoothPump(reader).attach();
		// not the singleton: it would keep the first test's context
		manager = new BluetoothManager(context);
	}

	@After
	public void tearDown() {
		manager.closeResource();
		pump.detach();
		BluetoothManager.setPasskeyCallback(null);
	}

	private static List<Byte> bytes(int... values) {
		List<Byte> list = new ArrayList<>();
		for (int v : values)
			list.add((byte) v);
		return list;
	}

	private String next() throws InterruptedException {
		return events.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void opensExchangesCancelsAndCloses() throws Exception {
		assertTrue(CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH,
				context) instanceof BluetoothManager);
		assertEquals(0, manager.openDevice(reader.bluetoothAddress, callback, CommunicationMode.MODE_DUPLEX));
		assertTrue(manager.isConnected());

		assertEquals(0, manager.exchangeData(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0, 3, 1, 2, 3), 5000, callback));
		assertEquals("sent", next());
		assertEquals("received FFFFFFFF00039000", next());

		// a request the reader has no command for: no answer until the cancel
		assertEquals(0, manager.exchangeData(bytes(0x00, 0x01), 5000, callback));
		assertEquals("sent", next());
		assertEquals(0, manager.cancelExchange());
		assertEquals("error " + BluetoothManager.ERROR_BLUETOOTH_CANCEL_SUCCESS, next());

		long start = System.currentTimeMillis();
		manager.closeDevice();
		// the reader answered the shutdown frame
		assertTrue(System.currentTimeMillis() - start < 2000);
		assertFalse(manager.isConnected());
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_DEVICE_NOT_OPEN, manager.exchangeData(bytes(1), 5000, callback));
	}

	@Test
	public void aReplyComesInSeveralFrames() throws Exception {
		final byte[] log = new byte[1500];
		Arrays.fill(log, (byte) 0x5A);
		reader.on("AABB", request -> {
			reader.progress(new byte[] { 1 });
			reader.progress(new byte[] { 2 });
			return log;
		});
		assertEquals(0, manager.openDevice(reader.bluetoothAddress, callback, CommunicationMode.MODE_DUPLEX));

		assertEquals(0, manager.exchangeData(bytes(0xAA, 0xBB), 5000, callback));
		assertEquals("sent", next());
		assertEquals("progress 01", next());
		assertEquals("progress 02", next());
		assertEquals("received 1500 bytes", next());
		// the frames after the answer still parse
		assertEquals(0, manager.exchangeData(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0, 1, 9), 5000, callback));
		assertEquals("sent", next());
		assertEquals("received FFFFFFFF00019000", next());
	}

	@Test
	public void masterSlaveTimesOutAndOpenErrors() throws Exception {
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_INVALID_ADDRESS, manager.openDevice("reader", callback));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_NOT_ENABLED, manager.openDevice(reader.bluetoothAddress, callback));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		assertEquals(0, manager.openDevice(reader.bluetoothAddress, callback, CommunicationMode.MODE_MASTERSLAVE));
		assertEquals(0, manager.exchangeData(bytes(0x00, 0x01), 200, callback));
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_EXCHANGE_NOT_COMPLETE, manager.exchangeData(bytes(1), 200, callback));
		assertEquals("sent", next());
		assertEquals("timeout", next());
	}

	@Test
	public void pairingRequestGivesThePasskeyAndALostLinkCloses() throws Exception {
		final BlockingQueue<Integer> passkeys = new LinkedBlockingQueue<>();
		BluetoothManager.setPasskeyCallback(passkeys::add);
		assertEquals(0, manager.openDevice(reader.bluetoothAddress, callback, CommunicationMode.MODE_DUPLEX));

		pump.requestPairing(context);
		assertEquals(Integer.valueOf(123456), passkeys.poll(5, TimeUnit.SECONDS));

		pump.disconnect(context);
		assertEquals("error " + BluetoothManager.ERROR_BLUETOOTH_DISCONNECTED, next());
		assertFalse(manager.isConnected());
	}

	@Test
	public void searchFindsTheReader() {
		final List<String> found = new ArrayList<>();
		assertEquals(0, CommunicationManagerBase.searchDevices(new CommunicationManagerBase.DeviceSearchListener() {
			@Override
			public void discoverOneDevice(DeviceInfo deviceInfo) {
				found.add(deviceInfo.getName() + " " + deviceInfo.getIdentifier());
			}

			@Override
			public void discoverComplete() {
				found.add("complete");
			}
		}, false, true, 1000, context));

		pump.inquired(context);
		pump.inquired(context);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList(reader.bluetoothName + " " + reader.bluetoothAddress, "complete"), found);
	}
}
