/*
 * A JUnit rule that connects a Bluetooth reader of the given type before each test and releases it
 * afterwards. before() forgets the singletons, attaches the pump, activates a Device built from
 * the StandInReader's Bluetooth name and address, and initializes the manager. It fails the test
 * unless "connected" arrives. Tests then work through the public fields, and ok() reads the next
 * answer and checks that it is the given command's success.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.BluetoothPump;
import standin.StandInReader;

/**
 * A rule: an RP450c (or the Bluetooth reader of the type given) that the app has connected over
 * Bluetooth to a stand-in reader, released after the test.
 */
public class ConnectedRp450c extends ExternalResource {
	public final Harness app = new Harness();
	public final StandInReader reader = new StandInReader();
	private final DeviceType type;
	public DeviceManager manager;
	public ConfigurationManager configuration;
	public BluetoothPump pump;

	public ConnectedRp450c() {
		this(DeviceType.RP450c);
	}

	public ConnectedRp450c(DeviceType type) {
		this.type = type;
	}

	@Override
	protected void before() throws Throwable {
		Harness.forgetSingletons();
		pump = new BluetoothPump(reader).attach();
		manager = RoamReaderUnifiedAPI.getDeviceManager(type);
		configuration = manager.getConfigurationManager();
		// Activating this exact Device lets initialize connect without a search.
		configuration.activateDevice(new Device(type, CommunicationType.Bluetooth, reader.bluetoothName, reader.bluetoothAddress));
		manager.initialize(RuntimeEnvironment.getApplication(), app);
		assertEquals("connected", app.next());
	}

	@Override
	protected void after() {
		// The release waits on the Harness and can be interrupted; the interrupt flag is restored
		// because after() cannot throw InterruptedException.
		try {
			app.release(manager);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		pump.detach();
	}

	/** The next response, which must be the command's success. */
	public Map<Parameter, Object> ok(Command command) throws InterruptedException {
		// Beyond requiring a success, this checks that the answer belongs to the expected command,
		// so a stray answer from another command fails here.
		Map<Parameter, Object> response = app.ok();
		assertEquals(command, response.get(Parameter.Command));
		return response;
	}
}
