/*
 * Connects an RP450c over USB through the UsbPump shadow, reads its battery and unplugs it, twelve
 * times with the same DeviceManager. Each plug must reconnect and each unplug must disconnect.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInReader;
import standin.UsbPump;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPump.class)
public class UsbReaderTest {
	private final Harness app = new Harness();
	private final StandInReader reader = new StandInReader();
	private Context context;
	private DeviceManager manager;

	@Before
	public void setUp() throws Exception {
		// forgetSingletons runs before getInstance, so the manager obtained in the test is not one
		// left over from another test.
		Harness.forgetSingletons();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		// manager stays null if the test failed before getInstance, and release is skipped in that
		// case.
		if (manager != null)
			app.release(manager);
	}

	@Test
	public void rp450cConnectsAndAnswersOverUsbUntilUnplugged() throws Exception {
		manager = RP450cDeviceManager.getInstance();
		manager.getConfigurationManager().activateDevice(new Device(DeviceType.RP450c, CommunicationType.USB, "RP450c", ""));
		for (int i = 0; i < 12; i++) {
			UsbPump.plug(context, reader, false);
			manager.initialize(context, app);
			assertEquals("connected", app.next());
			// A different level each round shows the answer comes from the current connection and
			// not an earlier one.
			reader.landi.batteryLevel = 50 + i;
			manager.getBatteryStatus(app);
			assertEquals(50 + i, app.response().get(Parameter.BatteryLevel));
			UsbPump.unplug(context);
			assertEquals("disconnected", app.next());
		}
	}
}
