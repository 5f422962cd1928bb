/*
 * Implements every callback the library's managers call and turns each one into an entry on a
 * single blocking queue, so a test reads all that the app hears as one ordered stream. next polls
 * that queue in 10 ms steps while advancing Robolectric's main looper, where responses are posted.
 * A test waiting here therefore also lets those posted callbacks run. response, ok and release
 * build on next by skipping events until the one they need. forgetSingletons resets the static
 * instances so that each test starts with fresh transports and managers.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.UsbManager_HID;
import com.landicorp.emv.comm.api.UsbManager_TLV;
import com.valnetia.roamreaderunifiedapi.AutoDetectDeviceManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G2XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G4XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP100xDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP170cDeviceManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AudioJackPump;

/**
 * What the app hears, in arrival order: status ("connected", "disconnected", "error " + message),
 * responses (their map), progress (the ProgressMessage, else its text), search results (the Device, then
 * "complete"), turn-on results ("turned on", "failed " + error, "not supported") and "released".
 */
public class Harness implements DeviceStatusHandler, DeviceResponseHandler, SearchListener, TurnOnDeviceCallback, ReleaseHandler {
	/**
	 * LinkedBlockingQueue is unbounded and thread-safe, so callbacks and listeners may add from
	 * other threads while the test thread polls.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

	/**
	 * Closes and drops the singletons that keep an earlier test's context: the transports,
	 * the reader managers and the auto-detecting one.
	 */
	public static void forgetSingletons() throws ReflectiveOperationException {
		// Closes the live transports before their references are dropped; a getInstance that
		// returns null is skipped.
		for (CommunicationManagerBase transport : new CommunicationManagerBase[] { AudioJackManager.getInstance(),
				BluetoothManager.getInstance(null), UsbManager_HID.getInstance(), UsbManager_TLV.getInstance() }) {
			if (transport != null)
				transport.closeResource();
		}
		// The audio-jack transport is reset through AudioJackPump; the others have their static
		// fields nulled here.
		AudioJackPump.forgetAudioJackManager();
		forget(BluetoothManager.class, "sInstance");
		forget(UsbManager_HID.class, "hidInstance");
		// UsbManager_HID keeps two statics, and both are cleared.
		forget(UsbManager_HID.class, "mUsbManager");
		forget(UsbManager_TLV.class, "tlvInstance");
		// Both RP450cDeviceManager classes, this package's and the one in emvreaders, are reset
		// along with the rest.
		for (Class<?> manager : new Class<?>[] { RP350XDeviceManager.class, RP450cDeviceManager.class, RP750XDeviceManager.class,
				MobyTapDeviceManager.class, com.valnetia.roamreaderunifiedapi.emvreaders.RP450cDeviceManager.class,
				G2XDeviceManager.class, G4XDeviceManager.class, RP100xDeviceManager.class, RP170cDeviceManager.class,
				AutoDetectDeviceManager.class })
			forget(manager, "instance");
	}

	/**
	 * A renamed field makes getDeclaredField throw NoSuchFieldException, which fails the test's
	 * setup.
	 */
	private static void forget(Class<?> type, String name) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** The next event; null after 5 s. */
	public Object next() throws InterruptedException {
		return next(5);
	}

	/**
	 * The next event; null after the given seconds. Runs the main looper meanwhile (where responses
	 * are posted), its clock going along.
	 */
	public Object next(int seconds) throws InterruptedException {
		// The deadline is wall-clock time. With the default 5 s there are at most about 500
		// rounds, and each moves the looper's clock 10 ms, so delayed posts come due while real
		// time passes.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
			// idleFor runs the main-looper tasks due within the next 10 ms of its clock. Without
			// this call, responses posted to the main thread would never run and every wait would
			// time out.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Object event = events.poll(10, TimeUnit.MILLISECONDS);
			if (event != null)
				return event;
		}
		// null means time ran out; release and response both treat null as the end of the stream.
		return null;
	}

	/** Releases the manager and waits until it has closed its device (events up to then are dropped). */
	public void release(DeviceManager manager) throws InterruptedException {
		manager.release(this);
		// Stops at "released" or after 5 s with no event. Anything before "released", including
		// "disconnected", is discarded.
		for (Object event = next(); event != null && !"released".equals(event); event = next());
	}

	/** The next response, past any progress. */
	@SuppressWarnings("unchecked")
	public Map<Parameter, Object> response() throws InterruptedException {
		// Only a Map counts as a response; progress and status events are skipped. Each skipped
		// event starts a new 5 s wait, so the whole call can last longer than 5 s.
		for (Object event = next(); event != null; event = next()) {
			if (event instanceof Map)
				return (Map<Parameter, Object>) event;
		}
		return null;
	}

	/** The next response, which must be a success. */
	public Map<Parameter, Object> ok() throws InterruptedException {
		Map<Parameter, Object> response = response();
		// Only ResponseCode is compared; the command in the response is not checked here.
		assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
		return response;
	}

	/** An event of a listener that a test makes itself. */
	public void add(Object event) {
		events.add(event);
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
		events.add("error " + message);
	}

	@Override
	public void onResponse(Map<Parameter, Object> data) {
		events.add(data);
	}

	@Override
	public void onProgress(ProgressMessage message, String additionalMessage) {
		// A null ProgressMessage falls back to the additional text, which is how text such as
		// "1/4" reaches a test.
		events.add(message != null ? message : additionalMessage);
	}

	@Override
	public void onDeviceDiscovered(Device device) {
		events.add(device);
	}

	@Override
	public void onDiscoveryComplete() {
		events.add("complete");
	}

	@Override
	public void success() {
		events.add("turned on");
	}

	@Override
	public void failed(String error) {
		events.add("failed " + error);
	}

	@Override
	public void notSupported() {
		events.add("not supported");
	}

	@Override
	public void done() {
		events.add("released");
	}
}
