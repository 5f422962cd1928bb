/*
 * Runs an RP450cDeviceManager through a Bluetooth search, activation, connection and release
 * against a StandInReader reached through a BluetoothPump. Order matters: the search must be
 * running before the pump reports inquiries. The found device must be activated before initialize,
 * which then connects to it.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BluetoothPump;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReadersTest {
	/** The manager's search finds the reader once, which is activated, connected and released. */
	@Test
	public void rp450cIsFoundAndConnectedOverBluetooth() throws Exception {
		Harness.forgetSingletons();
		Harness app = new Harness();
		StandInReader reader = new StandInReader();
		Context context = RuntimeEnvironment.getApplication();
		BluetoothPump pump = new BluetoothPump(reader).attach();
		DeviceManager manager = RP450cDeviceManager.getInstance();
		manager.searchDevices(context, false, 500L, app);
		pump.inquired(context);
		// The same reader is reported twice, yet it yields a single Device before "complete".
		pump.inquired(context);
		// The first event after the search is the found Device itself rather than a string.
		Device device = (Device) app.next();
		assertEquals(manager.getType(), device.getDeviceType());
		assertEquals(reader.bluetoothAddress, device.getIdentifier());
		assertEquals("complete", app.next());

		// Activating the found device lets initialize connect to it without another search.
		manager.getConfigurationManager().activateDevice(device);
		manager.initialize(context, app);
		assertEquals("connected", app.next());
		assertEquals(CommunicationType.Bluetooth, manager.getActiveCommunicationType());
		manager.release();
		assertEquals("disconnected", app.next());
		pump.detach();
	}
}
