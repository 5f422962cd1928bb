/*
 * Covers the pairing command, whose encoded setting is checked in landi.settings, and
 * getAlreadyPairedDevices. The second is tested against bonded devices set on Robolectric's shadow
 * Bluetooth adapter. The expected map shows which bonded devices are listed and whether each one
 * is reported as connected or only paired.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.PairingBluetoothMode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;

import standin.StandInReader;

/** J27: the Bluetooth pairing command and the readers already paired. */
@RunWith(RobolectricTestRunner.class)
public class PairedDevicesTest {
	@Rule
	public final ConnectedRp450c rp450c = new ConnectedRp450c();

	/**
	 * getRemoteDevice needs a valid colon-separated address; the name and connected flag are then
	 * set through Robolectric's shadow.
	 */
	private static BluetoothDevice bonded(BluetoothAdapter adapter, String address, String name, boolean connected) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setConnected(connected);
		return device;
	}

	@Test
	public void pairingModeIsSentAndPairedReadersAreListedByName() throws Exception {
		StandInReader reader = rp450c.reader;
		rp450c.configuration.bluetoothPairing(PairingBluetoothMode.SecureSimplePairing, "OK", rp450c.app);
		rp450c.ok(Command.BluetoothPairing);
		assertEquals("024F4B", reader.landi.settings.get(Command.BluetoothPairing));

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Three bonded devices: the reader itself, connected; a second name starting RP450c, not
		// connected; and "Headset".
		shadowOf(adapter).setBondedDevices(Set.of(bonded(adapter, reader.bluetoothAddress, reader.bluetoothName, true),
				bonded(adapter, "8C:DE:52:00:00:02", "RP450c-000002", false), bonded(adapter, "00:11:22:33:44:55", "Headset", false)));
		// The filter "rp450C" differs in case from the names, yet both reader names are listed, so
		// the match ignores case. "Headset" is left out, the connected reader maps to "Connected"
		// and the other maps to "Paired".
		rp450c.manager.getAlreadyPairedDevices(RuntimeEnvironment.getApplication(), "rp450C", rp450c.app);
		assertEquals(Map.of(reader.bluetoothName, "Connected", "RP450c-000002", "Paired"), rp450c.ok(Command.alreadyPairedDevices).get(Parameter.RawResponse));
	}
}
