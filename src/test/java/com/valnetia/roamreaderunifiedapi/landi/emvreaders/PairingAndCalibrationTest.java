/*
 * setUp resets the singletons, attaches an AudioJackPump to the reader, plugs it in and gets the
 * manager for DeviceType.RP450c; tearDown releases that manager and detaches the pump. The pairing
 * tests go through requestPairing, which also attaches a BluetoothPump, initializes over the audio
 * jack and waits until both passkeys arrive. Each pairing test then answers confirmPairing and
 * watches the harness for a Device or "pair failed". The calibration tests run the audio-jack
 * calibration through the manager and directly on the transport. Listener results are put on the
 * harness with app.add, so everything arrives through the one ordered stream.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AudioJackPump;
import standin.BluetoothPump;
import standin.StandInReader;

/** J9 pairing an RP450c over the audio jack and Bluetooth, J10 calibrating the audio jack. */
@RunWith(RobolectricTestRunner.class)
public class PairingAndCalibrationTest {
	private final Harness app = new Harness();
	private final StandInReader reader = new StandInReader();
	private Context context;
	private AudioJackPump audio;
	private DeviceManager manager;

	@Before
	public void setUp() throws Exception {
		Harness.forgetSingletons();
		context = RuntimeEnvironment.getApplication();
		// attach returns the pump itself, so it can be kept for detach in tearDown.
		audio = new AudioJackPump(reader).attach();
		audio.plug(context, true);
		manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP450c);
	}

	@After
	public void tearDown() throws Exception {
		app.release(manager);
		audio.detach();
	}

	@Test
	public void pairsOverTheAudioJackWithThePasskeyTheUserConfirms() throws Exception {
		BluetoothPump bluetooth = requestPairing();
		// Accepting must yield a Device with the reader's Bluetooth address and the Bluetooth
		// connection type. The reader must also have turned Bluetooth on and seen the passkey
		// confirmed.
		manager.confirmPairing(true);

		Device device = next(Device.class);
		assertEquals(reader.bluetoothAddress, device.getIdentifier());
		assertEquals(CommunicationType.Bluetooth, device.getConnectionType());
		assertTrue(reader.bluetoothOn);
		assertTrue(reader.passkeyConfirmed);
		// The Bluetooth pump is detached here because tearDown detaches only the audio pump.
		bluetooth.detach();
	}

	@Test
	public void aDeclinedPairingFails() throws Exception {
		BluetoothPump bluetooth = requestPairing();
		manager.confirmPairing(false);
		// the reader lets the phone's connect fail 10 s after it asked to pair
		for (Object event = app.next(15); !"pair failed".equals(event); event = app.next(15))
			assertNotNull(event);
		assertFalse(reader.passkeyConfirmed);
		bluetooth.detach();
	}

	@Test
	public void aPairingDeclinedOnThePhoneFailsThoughTheReaderConnects() throws Exception {
		BluetoothPump bluetooth = requestPairing();
		manager.confirmPairing(false);
		// confirmed on the reader's side all the same: the phone's connect goes through
		reader.passkeyConfirmed = true;
		for (Object event = app.next(); !"pair failed".equals(event); event = app.next())
			assertFalse(null == event || event instanceof Device);
		// the reader was told the passkeys were rejected
		assertFalse(reader.passkeyConfirmed);
		bluetooth.detach();
	}

	/** The older manager: the reader's address and name ('#1') end after the address. */
	@Test
	public void theOlderManagerFailsAPairingWhenTheReadersNameIsMissing() throws Exception {
		// The reader answers request 2331 with just two bytes, so the name the older manager looks
		// for is missing.
		reader.on("2331", request -> new byte[] { 1, 'A' });
		// Replaces the manager from setUp with the older one; tearDown releases whichever manager
		// is in the field.
		manager = com.valnetia.roamreaderunifiedapi.emvreaders.RP450cDeviceManager.getInstance();
		manager.initialize(context, app);
		assertEquals("connected", app.next());
		// Only onPairFailed reports to the harness; the other callbacks do nothing.
		manager.requestPairing(new AudioJackPairingListener() {
			@Override
			public void onPairConfirmation(String readerPasskey, String mobileDevicePasskey) {
			}

			@Override
			public void onPairSucceeded() {
			}

			@Override
			public void onPairFailed() {
				app.add("pair failed");
			}

			@Override
			public void onPairNotSupported() {
			}
		});
		for (Object event = app.next(); !"pair failed".equals(event); event = app.next())
			assertNotNull(event);
	}

	/** Pairing requested over the audio jack, up to the passkeys the user is asked to compare. */
	private BluetoothPump requestPairing() throws Exception {
		BluetoothPump bluetooth = new BluetoothPump(reader).attach();
		// The Bluetooth pump is set to pair when the phone connects; this must happen before
		// initialize starts the pairing flow.
		bluetooth.pairOnConnect(context);
		manager.initialize(context, app);
		assertEquals("connected", app.next());

		// Each callback becomes a harness event: the two passkeys as an Object[], a Device on
		// success, or a fixed string.
		manager.requestPairing(new AudioJackPairingListenerWithDevice() {
			@Override
			public void onPairConfirmation(String readerPasskey, String mobileDevicePasskey, Device device) {
				app.add(new Object[] {readerPasskey, mobileDevicePasskey});
			}

			@Override
			public void onPairSucceeded(Device device) {
				app.add(device);
			}

			@Override
			public void onPairFailed() {
				app.add("pair failed");
			}

			@Override
			public void onPairNotSupported() {
				app.add("pair not supported");
			}
		});
		// the phone waits 3 s after the passkey before it asks the reader for its own
		assertArrayEquals(new Object[] {"123456", "123456"}, next(Object[].class));
		return bluetooth;
	}

	@Test
	public void calibratesTheAudioJackThroughTheManager() throws Exception {
		// The callback puts the result and the parameters into an Object[]. The parameters are
		// then passed to initialize, which must connect with them.
		manager.startCalibration(context, (result, parameters) -> app.add(new Object[] {result, parameters}));
		Object[] complete = next(Object[].class);
		assertEquals(CalibrationResult.Succeeded, complete[0]);

		manager.initialize(context, app, (CalibrationParameters) complete[1]);
		assertEquals("connected", app.next());
	}

	/**
	 * The long timeout covers two full calibrations run back to back.
	 */
	@Test(timeout = 90000)
	public void aCalibrationStartedWhenTheLastEndsRunsToItsEnd() throws Exception {
		// Calls the transport directly instead of the manager, so the restart from inside
		// onComplete can be tested.
		CommunicationManagerBase audioJack = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);
		// calibrateCommParameter returns true when a calibration starts; "" is passed as given.
		assertTrue(audioJack.calibrateCommParameter("", new CalibrateParamCallback() {
			private boolean again = true;

			public void onProgress(double progress) {
			}

			public void onInformation(String information) {
			}

			public void onComplete(int result, CommParameter param) {
				// again is true only on the first completion, so a second run is started once and
				// exactly two results reach the queue. calibrateCommParameter keeps returning
				// false until the finished run has let go, so the loop yields until the restart is
				// accepted.
				app.add(result);
				// the next starts once the last one's worker has ended
				while (again && !audioJack.calibrateCommParameter("", this))
					Thread.yield();
				again = false;
			}
		}));
		// Both runs must end with result 0. next(Integer.class) skips other events, such as the
		// audio link's status.
		assertEquals(Integer.valueOf(0), next(Integer.class));
		assertEquals(Integer.valueOf(0), next(Integer.class));
	}

	/** The next event of the type, past the others (the audio link's status on the way). */
	private <T> T next(Class<T> type) throws InterruptedException {
		// Looks at up to five events, each with its own 5 s wait, and then fails with the type's
		// name.
		for (int i = 0; i < 5; i++) {
			Object event = app.next();
			if (type.isInstance(event))
				return type.cast(event);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
