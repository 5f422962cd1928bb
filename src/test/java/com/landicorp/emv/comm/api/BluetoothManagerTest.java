/*
 * Tests BluetoothManager against a reader reached through BluetoothPump. The cases are duplex and
 * master-slave exchanges, replies with progress, cancel, close, open errors, pairing with a
 * passkey, a lost link, and device search. setUp attaches the pump before building a manager on
 * this test's context. tearDown closes the manager, detaches the pump, and clears the static
 * passkey callback. Exchange records what the manager reports.
 */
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.BluetoothPump;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
	private final Exchange callback = new Exchange();
	private Context context;
	private StandInReader reader;
	private BluetoothPump pump;
	private BluetoothManager manager;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		reader = new StandInReader();
		pump = new BluetoothPump(reader).attach();
		// not the singleton: it would keep an earlier test's context
		manager = new BluetoothManager(context);
	}

	@After
	public void tearDown() {
		manager.closeResource();
		pump.detach();
		// setPasskeyCallback is static, so the pairing test's callback would otherwise stay set
		// for later tests.
		BluetoothManager.setPasskeyCallback(null);
	}

	@Test
	public void opensExchangesCancelsAndCloses() throws Exception {
		assertEquals(0, manager.openDevice(reader.bluetoothAddress, callback, CommunicationMode.MODE_DUPLEX));
		assertTrue(manager.isConnected());

		assertEquals(0, manager.exchangeData(Exchange.bytes(0xFF, 0xFF, 0xFF, 0xFF, 0, 3, 1, 2, 3), 5000, callback));
		assertEquals("sent", callback.next());
		assertEquals("received FFFFFFFF00039000", callback.next());

		// no command answers 0001: no answer until the cancel
		assertEquals(0, manager.exchangeData(Exchange.bytes(0, 1), 5000, callback));
		assertEquals("sent", callback.next());
		assertEquals(0, manager.cancelExchange());
		// The cancel is reported through onError with the cancel-success code, not as a reply.
		assertEquals("error " + BluetoothManager.ERROR_BLUETOOTH_CANCEL_SUCCESS, callback.next());

		long start = System.currentTimeMillis();
		manager.closeDevice();
		// the reader answered the shutdown
		assertTrue(System.currentTimeMillis() - start < 4000);
		assertFalse(manager.isConnected());
	}

	@Test
	public void aReplyComesInSeveralFrames() throws Exception {
		// The reply is 1500 bytes of one value, so any byte lost or added in reassembly changes
		// the hex compared below.
		byte[] log = new byte[1500];
		Arrays.fill(log, (byte) 0x5A);
		// For requests AABB the handler sends two progress messages and then returns the reply, so
		// the caller sees progress 01, then progress 02, then the reply.
		reader.on("AABB", request -> {
			reader.progress(new byte[] { 1 });
			reader.progress(new byte[] { 2 });
			return log;
		});
		assertEquals(0, manager.openDevice(reader.bluetoothAddress, callback, CommunicationMode.MODE_DUPLEX));

		assertEquals(0, manager.exchangeData(Exchange.bytes(0xAA, 0xBB), 5000, callback));
		assertEquals("sent", callback.next());
		assertEquals("progress 01", callback.next());
		assertEquals("progress 02", callback.next());
		assertEquals("received " + StandInReader.hex(log), callback.next());
		// the frames after it still parse
		assertEquals(0, manager.exchangeData(Exchange.bytes(0xFF, 0xFF, 0xFF, 0xFF, 0, 1, 9), 5000, callback));
		assertEquals("sent", callback.next());
		assertEquals("received FFFFFFFF00019000", callback.next());
	}

	@Test
	public void masterSlaveTimesOutAndOpenErrors() throws Exception {
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_INVALID_ADDRESS, manager.openDevice("reader", callback));
		// Through its Robolectric shadow the default adapter is switched off, then on again so the
		// next open can succeed.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_NOT_ENABLED, manager.openDevice(reader.bluetoothAddress, callback));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		assertEquals(0, manager.openDevice(reader.bluetoothAddress, callback, CommunicationMode.MODE_MASTERSLAVE));
		// no command answers 0001: no answer
		assertEquals(0, manager.exchangeData(Exchange.bytes(0, 1), 200, callback));
		// The first exchange is still waiting out its 200 ms, so a second one is refused at once;
		// only one "sent" follows.
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_EXCHANGE_NOT_COMPLETE, manager.exchangeData(Exchange.bytes(1), 200, callback));
		assertEquals("sent", callback.next());
		assertEquals("timeout", callback.next());

		manager.closeDevice();
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_DEVICE_NOT_OPEN, manager.exchangeData(Exchange.bytes(1), 5000, callback));
	}

	@Test
	public void pairingGivesThePasskeyAndALostLinkCloses() throws Exception {
		BlockingQueue<Integer> passkeys = new LinkedBlockingQueue<>();
		BluetoothManager.setPasskeyCallback(passkeys::add);
		pump.pairOnConnect(context);
		// openDevice blocks until pairing is confirmed, so it runs on another thread while the
		// test receives the passkey.
		CompletableFuture<Integer> open = CompletableFuture.supplyAsync(
				() -> manager.openDevice(reader.bluetoothAddress, callback, CommunicationMode.MODE_DUPLEX));
		assertEquals(Integer.valueOf(123456), passkeys.poll(10, TimeUnit.SECONDS));
		// the user confirms the passkeys: the connect goes on
		reader.passkeyConfirmed = true;
		assertEquals(Integer.valueOf(0), open.get(10, TimeUnit.SECONDS));

		// A dropped link is reported to the exchange callback as DISCONNECTED, and the manager is
		// no longer connected.
		pump.disconnect(context);
		assertEquals("error " + BluetoothManager.ERROR_BLUETOOTH_DISCONNECTED, callback.next());
		assertFalse(manager.isConnected());
	}

	@Test
	public void searchFindsTheReader() {
		List<String> found = new ArrayList<>();
		// A return of 0 means the search started; results come later through the listener.
		assertEquals(0, CommunicationManagerBase.searchDevices(new CommunicationManagerBase.DeviceSearchListener() {
			public void discoverOneDevice(DeviceInfo deviceInfo) {
				found.add(deviceInfo.getName() + " " + deviceInfo.getIdentifier());
			}

			public void discoverComplete() {
				found.add("complete");
			}
		}, false, true, 1000, context));

		// The reader is reported twice, yet found lists it once, so a device found again is not
		// reported again.
		pump.inquired(context);
		pump.inquired(context);
		// Idling the main looper for one second lets the 1000 ms search run out and call
		// discoverComplete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList(reader.bluetoothName + " " + reader.bluetoothAddress, "complete"), found);
	}
}
