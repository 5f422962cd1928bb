package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.PairingBluetoothMode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;

import standin.BluetoothPump;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class PairedDevicesTest {
	private final Harness app = new Harness();
	private final StandInReader reader = new StandInReader();
	private BluetoothPump pump;
	private DeviceManager manager;

	@After
	public void tearDown() throws Exception {
		app.release(manager);
		pump.detach();
	}

	private static BluetoothDevice bonded(BluetoothAdapter adapter, String address, String name, boolean connected) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setConnected(connected);
		return device;
	}

	@Test
	public void pairingModeIsSentAndPairedReadersAreListedByName() throws Exception {
		Harness.forgetSingletons();
		Context context = RuntimeEnvironment.getApplication();
		pump = new BluetoothPump(reader).attach();
		manager = RP450cDeviceManager.getInstance();
		manager.getConfigurationManager().activateDevice(new Device(DeviceType.RP450c, CommunicationType.Bluetooth,
				reader.bluetoothName, reader.bluetoothAddress));
		manager.initialize(context, app);
		assertEquals("connected", app.next());

		manager.getConfigurationManager().bluetoothPairing(PairingBluetoothMode.SecureSimplePairing, "OK", app);
		assertEquals(ResponseCode.Success, app.response().get(Parameter.ResponseCode));
		assertEquals("024F4B", reader.landi.settings.get(Command.BluetoothPairing));

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(Set.of(bonded(adapter, reader.bluetoothAddress, reader.bluetoothName, true),
				bonded(adapter, "8C:DE:52:00:00:02", "RP450c-000002", false), bonded(adapter, "00:11:22:33:44:55", "Headset", false)));
		manager.getAlreadyPairedDevices(context, "rp450C", app);
		Map<Parameter, Object> paired = app.response();
		assertEquals(ResponseCode.Success, paired.get(Parameter.ResponseCode));
		assertEquals(Map.of(reader.bluetoothName, "Connected", "RP450c-000002", "Paired"), paired.get(Parameter.RawResponse));
	}
}
