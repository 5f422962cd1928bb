/*
 * Tests the USB TLV transport with UsbPump installed as a Robolectric shadow, so the reader
 * plugged in with UsbPump.plug is seen as a USB device. setUp clears the static shared USB
 * manager, plugs in the reader and opens a new UsbManager_TLV; tearDown closes it. The cases are
 * an exchange with progress, a cancel, and an unplug with and without a callback.
 */
package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.StandInReader;
import standin.UsbPump;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPump.class)
public class UsbManagerTest {
	private final Exchange callback = new Exchange();
	private final StandInReader reader = new StandInReader();
	private Context context;
	private UsbManager_HID manager;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// the shared USB manager would keep an earlier test's context
		UsbManager_HID.mUsbManager = null;
		UsbPump.plug(context, reader, false);
		manager = new UsbManager_TLV(context);
		assertEquals(0, manager.openDevice("", callback));
	}

	@After
	public void tearDown() {
		manager.closeDevice();
	}

	@Test
	public void tlvCarriesProgressAndCancels() throws Exception {
		reader.on("AABB", request -> {
			reader.progress(new byte[] { 1, 2 });
			return new byte[] { 3 };
		});
		assertEquals(0, manager.exchangeData(new ArrayList<>(List.of((byte) 0xAA, (byte) 0xBB)), 3000, callback));
		// "sent" may come before, between or after the other two events, so it is removed wherever
		// it is, while progress must still come before the reply.
		List<String> got = new ArrayList<>(Arrays.asList(callback.next(), callback.next(), callback.next()));
		assertTrue(got.remove("sent"));
		assertEquals(Arrays.asList("progress 0102", "received 03"), got);

		// nothing waits in the reader: it answers the cancel 6FF2, maybe before the cancel is reported
		assertEquals(0, manager.cancelExchange());
		assertEquals(new HashSet<>(Arrays.asList("error " + UsbManager_HID.CANCEL_SUCCESS, "received 6FF2")),
				new HashSet<>(Arrays.asList(callback.next(), callback.next())));
	}

	@Test
	public void unplugReportsItsError() throws Exception {
		UsbPump.unplug(context);
		assertEquals("error " + UsbManager_HID.FRAME_USB_UNPLUG_ERROR, callback.next());
		// The manager closes on its own after the unplug; this polls for up to 250 × 20 ms = 5 s
		// before asserting.
		for (int i = 0; i < 250 && manager.isConnected(); ++i)
			Thread.sleep(20);
		assertFalse(manager.isConnected());
	}

	@Test
	public void withoutACallbackCancelsAndClosesOnUnplug() throws Exception {
		// With no callback, neither the cancel nor the unplug has anyone to report to; the test
		// checks that both still work and that the device closes.
		manager.setCallBack(null);
		assertEquals(0, manager.cancelExchange());
		UsbPump.unplug(context);
		for (int i = 0; i < 250 && manager.isConnected(); ++i)
			Thread.sleep(20);
		assertFalse(manager.isConnected());
	}
}
