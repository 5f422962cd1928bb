/*
 * Exercises AudioJackManager against a reader attached through AudioJackPump. The tests cover
 * opening in duplex and master-slave mode, an answered exchange, a reply timeout, a cancel, the
 * two open errors, and calibration. Each test plugs in a headset and builds a new manager on its
 * own context. tearDown closes the manager before detaching the pump. Transport events are read
 * from an Exchange in arrival order.
 */
package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AudioJackPump;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class AudioJackManagerTest {
	private final Exchange callback = new Exchange();
	private Context context;
	private AudioJackPump pump;
	private AudioJackManager manager;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		pump = new AudioJackPump(new StandInReader()).attach();
		// plug(context, true) reports a headset as present; with false, openDevice returns the
		// no-device error, as the third test shows.
		pump.plug(context, true);
		// not the singleton: it would keep an earlier test's context
		manager = new AudioJackManager(context);
	}

	@After
	public void tearDown() {
		manager.closeResource();
		pump.detach();
	}

	@Test
	public void opensExchangesAndCloses() throws Exception {
		assertEquals(0, manager.openDevice("", callback, CommunicationMode.MODE_DUPLEX));
		assertTrue(manager.isConnected());

		// The reader's reply to this request keeps FFFFFFFF0003 and ends with 9000; it is compared
		// byte for byte.
		assertEquals(0, manager.exchangeData(Exchange.bytes(0xFF, 0xFF, 0xFF, 0xFF, 0, 3, 1, 2, 3), 5000, callback));
		assertEquals("sent", callback.next());
		assertEquals("received FFFFFFFF00039000", callback.next());

		long start = System.currentTimeMillis();
		// Timing closeDevice shows that it ended on the reader's answer.
		manager.closeDevice();
		// the reader answered the shutdown: no 12 s wait
		assertTrue(System.currentTimeMillis() - start < 8000);
		assertFalse(manager.isConnected());
	}

	@Test
	public void aReplyTimesOutAndCancelEndsAnExchange() throws Exception {
		assertEquals(0, manager.openDevice("", callback, CommunicationMode.MODE_MASTERSLAVE));
		// no command answers 0001: only its ACK comes back
		assertEquals(0, manager.exchangeData(Exchange.bytes(0, 1), 500, callback));
		String event = callback.next();
		// a late ACK is not reported
		assertEquals("timeout", "sent".equals(event) ? callback.next() : event);

		assertEquals(0, manager.exchangeData(Exchange.bytes(0, 1), 5000, callback));
		assertEquals("sent", callback.next());
		// cancelExchange returns 0 at once; the cancel result itself arrives as an error event.
		assertEquals(0, manager.cancelExchange());
		assertEquals("error " + AudioJackManager.ERROR_AUDIOJACK_CANCEL_SUCCESS, callback.next());
	}

	@Test
	public void noHeadsetAndSilentReaderGiveErrorCodes() {
		pump.plug(context, false);
		assertEquals(AudioJackManager.ERROR_AUDIOJACK_NO_DEVICE_DETECTED,
				manager.openDevice("", callback, CommunicationMode.MODE_DUPLEX));

		pump.plug(context, true);
		// a reader that does not answer the hand shake
		pump.detach();
		assertEquals(AudioJackManager.ERROR_AUDIOJACK_SHAKE_FAIL,
				manager.openDevice("", null, callback, CommunicationMode.MODE_DUPLEX, 500));
		assertFalse(manager.isConnected());
	}

	@Test
	public void calibrationCompletesWithParameters() throws Exception {
		BlockingQueue<Object[]> complete = new LinkedBlockingQueue<>();
		assertTrue(manager.calibrateCommParameter("", new CalibrateParamCallback() {
			public void onProgress(double progress) {
			}

			public void onInformation(String information) {
			}

			public void onComplete(int result, CommParameter param) {
				complete.add(new Object[] { result, param });
			}
		}));
		// Calibration reports on another thread; a poll that gives up after 60 s returns null and
		// fails at result[0].
		Object[] result = complete.poll(60, TimeUnit.SECONDS);
		assertEquals(0, result[0]);
		CommParameter param = (CommParameter) result[1];
		assertEquals(44100, param.getAudioCommParam().XCP_getPlaySampleFrequency());
		assertEquals(3675, param.getAudioCommParam().XCP_getRecvBaud());
	}
}
