/*
 * Runs one payment through the unified API in the order the calls build on each other: search,
 * activate the found device, initialize, read the version, start an EMV transaction, continue it
 * with the host's answer, stop it, then release. Every handler callback of this class puts its
 * event on one blocking queue, and next() advances the main looper in 10 ms steps until an event
 * arrives. Each step therefore prints the first event that follows its call. Progress messages are
 * only printed, so they never count as an answer.
 */
package com.example.readerapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.BluetoothPump;
import standin.LandiCommands;
import standin.StandInReader;

/**
 * An app's part: it finds an RP450c over Bluetooth, connects it, reads its version, takes one EMV
 * payment from the card the cardholder inserts, and prints what came back. The reader is the
 * stand-in (stubs/standin); Robolectric is the phone. Run:
 * mvn -B -ntp test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp implements DeviceStatusHandler, DeviceResponseHandler, SearchListener {
	/**
	 * Shared by all callbacks and next(): devices, status strings and response maps all go in as
	 * Object, and next() casts to whatever the caller assigns it to, so an unexpected event type
	 * fails with a ClassCastException at that assignment.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the reader in Bluetooth range, and the cardholder's card
		StandInReader reader = new StandInReader();
		BluetoothPump pump = new BluetoothPump(reader).attach();
		LandiCommands.Card card = new LandiCommands.Card();
		card.applications.add(new ApplicationIdentifier("A0000000031010", "01", "VISA CREDIT"));
		card.data.put(Parameter.PAN, "4761739001010010");
		card.data.put(Parameter.CardholderName, "SMITH/JOHN");

		DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP450c);
		manager.searchDevices(context, false, 2000L, this);
		pump.inquired(context);
		// The first queued event is taken as the Device; a search that finds nothing queues
		// nothing, so next() gives up with IllegalStateException.
		Device device = next();
		System.out.println("Found: " + device);
		manager.getConfigurationManager().activateDevice(device);
		// initialize reports its outcome through onConnected ("connected") or onError ("error:
		// ..."), which the next line prints.
		manager.initialize(context, this);
		System.out.println("Status: " + next());

		manager.getConfigurationManager().readVersion(this);
		// The version comes through onResponse as a map keyed by Parameter.
		Map<Parameter, Object> version = next();
		System.out.println("Version: " + version.get(Parameter.ReaderVersionInfo));

		Map<Parameter, Object> start = new EnumMap<>(Parameter.class);
		start.put(Parameter.Command, Command.EMVStartTransaction);
		// Twelve zero-padded digits in minor units, so 000000001250 is 12.50; the currency is the
		// ISO 4217 numeric code 0840.
		start.put(Parameter.AmountAuthorizedNumeric, "000000001250");
		start.put(Parameter.TransactionCurrencyCode, "0840");
		manager.getTransactionManager().sendCommand(start, this);
		// The card goes in only after the start command is sent, so the response that next() waits
		// for is the card read of this transaction.
		reader.landi.insertCard(card);
		System.out.println("Card read: " + next());

		// the host approved it: authorisation response code "00"
		Map<Parameter, Object> online = new EnumMap<>(Parameter.class);
		online.put(Parameter.Command, Command.EMVContinueTransaction);
		// The code is given as the hex of its ASCII characters: '0' is 0x30, so "00" becomes
		// "3030".
		online.put(Parameter.AuthorizationResponseCode, "3030");
		manager.getTransactionManager().sendCommand(online, this);
		System.out.println("Completed: " + next());

		Map<Parameter, Object> stop = new EnumMap<>(Parameter.class);
		stop.put(Parameter.Command, Command.StopTransaction);
		manager.getTransactionManager().sendCommand(stop, this);
		System.out.println("Stopped: " + next());

		// The card is taken out before release; release's status event (onDisconnected or onError)
		// is the last one awaited.
		reader.landi.removeCard();
		manager.release();
		System.out.println("Status: " + next());
		pump.detach();
	}

	/** The next event that the reader's manager posted to the main looper, which runs meanwhile. */
	@SuppressWarnings("unchecked")
	private <T> T next() throws InterruptedException {
		// Up to 500 rounds, each advancing the looper clock by 10 ms and waiting up to 10 ms of
		// real time, so the reader gets at least five seconds before the wait fails.
		for (int i = 0; i < 500; i++) {
			// Runs the tasks posted to the main looper and advances its paused clock, so delayed
			// posts such as search timeouts also come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// The real-time wait covers callbacks delivered from other threads.
			Object event = events.poll(10, TimeUnit.MILLISECONDS);
			if (event != null)
				return (T) event;
		}
		throw new IllegalStateException("the reader did not answer");
	}

	@Override
	public void onDeviceDiscovered(Device device) {
		events.add(device);
	}

	/**
	 * Completion is not queued, so it never ends a wait in next().
	 */
	@Override
	public void onDiscoveryComplete() {
	}

	@Override
	public void onConnected() {
		events.add("connected");
	}

	@Override
	public void onDisconnected() {
		events.add("disconnected");
	}

	@Override
	public void onError(String message) {
		events.add("error: " + message);
	}

	@Override
	public void onProgress(ProgressMessage message, String additionalMessage) {
		// Printed but not queued; the text falls back to additionalMessage when message is null.
		System.out.println("  (" + (message != null ? message : additionalMessage) + ")");
	}

	@Override
	public void onResponse(Map<Parameter, Object> response) {
		events.add(response);
	}
}
