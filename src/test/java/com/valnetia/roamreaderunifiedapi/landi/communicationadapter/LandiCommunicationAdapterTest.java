/*
 * Drives LandiCommunicationManager over the audio jack against a StandInReader fed by an
 * AudioJackPump, and records every connection and command callback as a string in one queue. Tests
 * open the manager, run RuaCommands and read the events back with next(), so each assertion also
 * checks the order in which the callbacks fired. setUp must plug the reader in and give the
 * manager its context before any open.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.AJConnectionBehavior;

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
public class LandiCommunicationAdapterTest {
	/**
	 * Both callbacks write to it from whatever thread the manager answers on, and the blocking
	 * queue lets the test thread wait for each event in turn.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private final ConnectionCallback connection = new ConnectionCallback() {
		@Override
		public void onOpenSuccess() {
			events.add("open");
		}

		@Override
		public void onOpenError(DeviceStatus deviceStatus) {
			events.add("open error " + deviceStatus);
		}

		@Override
		public void onClose(String message) {
			events.add("close " + message);
		}
	};
	private final CommandCallback command = new CommandCallback() {
		@Override
		public void onCommandSent(Command command, String message) {
			events.add("sent " + command);
		}

		@Override
		public void onProgress(Command command, ProgressMessage progress, String message) {
			events.add("progress " + progress);
		}

		@Override
		public void onSuccess(Command command, byte[] message) {
			// The answer is written as hex, so a success can be compared with the command text
			// that was sent, as the echo check does.
			events.add("success " + StandInReader.hex(message));
		}

		@Override
		public void onSuspended(Command command) {
			events.add("suspended");
		}

		@Override
		public void onError(Command command, ErrorCode errorCode, String errorMessage, byte[] message) {
			events.add("error " + command + " " + errorCode);
		}

		@Override
		public void onCommandTimeout(Command command, String message) {
			events.add("timeout " + command);
		}
	};
	private final StandInReader reader = new StandInReader();
	private final LandiCommunicationManager manager = new LandiCommunicationManager();
	private Context context;
	private AudioJackPump pump;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		AudioJackPump.forgetAudioJackManager();
		pump = new AudioJackPump(reader).attach();
		// Plugged in by default; anUnpluggedReaderIsNotOpened plugs out again before it opens.
		pump.plug(context, true);
		manager.setContext(context);
		// a raw command that asks for a card (progress C006) that does not come
		reader.on("5A02", request -> {
			// After progress C006 the handler blocks in reader.await, so the reader never answers
			// on its own; the command ends only through a cancel or through the RuaCommand's own
			// timeout.
			reader.progress(new byte[] { (byte) 0xC0, 0x06 });
			return reader.await(60000, () -> null);
		});
	}

	@After
	public void tearDown() {
		pump.detach();
		AudioJackManager audioJack = AudioJackManager.getInstance();
		if (audioJack != null)
			audioJack.closeResource();
	}

	private String next() throws InterruptedException {
		// Waits at most five seconds and yields null on timeout, so a callback that never comes
		// fails the assertEquals instead of hanging the test.
		return events.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void aWaitingCommandReportsProgressAndEndsOnCancelOrTimeout() throws Exception {
		manager.open(new DeviceConnectionInfo(Device.newAudioJackDeviceInstance(DeviceType.RP350x)), new AJConnectionBehavior(), connection);
		assertEquals("open", next());
		// The timeout of 5 never comes into play, because the cancel below ends the command first.
		new RuaCommand(Command.WaitForMagneticCardSwipe, "5A02", 5).execute(manager, command);
		assertEquals("sent WaitForMagneticCardSwipe", next());
		assertEquals("progress PleaseInsertCard", next());
		// Returns true because a command is waiting; the second call returns false, since the
		// cancel already ended it and nothing is pending.
		assertTrue(manager.cancelExecute());
		assertEquals("error WaitForMagneticCardSwipe CommandCancelledUponReceiptOfACancelWaitCommand", next());
		assertFalse(manager.cancelExecute());

		// There is no cancel this time, so with a timeout of 2 the third event is the timeout, and
		// it must arrive within next()'s five seconds.
		new RuaCommand(Command.WaitForMagneticCardSwipe, "5A02", 2).execute(manager, command);
		assertEquals("sent WaitForMagneticCardSwipe", next());
		assertEquals("progress PleaseInsertCard", next());
		assertEquals("timeout WaitForMagneticCardSwipe", next());
		// the timeout ended the reader's side too: the next command gets its own answer
		new RuaCommand(Command.EchoCommand, "FFFFFFFF0000", 5).execute(manager, command);
		assertEquals("sent EchoCommand", next());
		// FFFFFFFF0000 comes back unchanged, which shows that this success belongs to the echo and
		// not to the earlier 5A02.
		assertEquals("success FFFFFFFF0000", next());
	}

	@Test
	public void anUnpluggedReaderIsNotOpened() throws Exception {
		// Overrides setUp's plug-in, so open finds no device.
		pump.plug(context, false);
		manager.open(new DeviceConnectionInfo(Device.newAudioJackDeviceInstance(DeviceType.RP350x)), new AJConnectionBehavior(), connection);
		assertEquals("open error OPEN_DEVICE_FAILED", next());
		// lastErrorCode is static, so the reason for the failed open can be read even though no
		// callback carries it.
		assertEquals(AudioJackManager.ERROR_AUDIOJACK_NO_DEVICE_DETECTED, LandiCommunicationAdapter.lastErrorCode);

		new RuaCommand(Command.RawCommand, "5A02", 5).execute(manager, command);
		// Because the open never succeeded, the raw command is answered with
		// CardReaderNotConnected.
		assertEquals("error RawCommand CardReaderNotConnected", next());
	}
}
