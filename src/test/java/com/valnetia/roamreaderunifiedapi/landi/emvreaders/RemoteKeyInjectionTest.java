package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.BluetoothPump;
import standin.ReaderKeyInjection;
import standin.StandInReader;
import standin.StandInRkms;

/** J23: an RP450c over Bluetooth takes its keys from the stand-in RKMS. */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeyInjectionTest {
	private final Harness app = new Harness();
	private final StandInReader reader = new StandInReader();
	private final ReaderKeyInjection injection = new ReaderKeyInjection(reader);
	private BluetoothPump pump;
	private StandInRkms rkms;
	private DeviceManager manager;
	private ConfigurationManager configuration;

	@Before
	public void setUp() throws Exception {
		Harness.forgetSingletons();
		Context context = RuntimeEnvironment.getApplication();
		rkms = new StandInRkms(context.getAssets().open("IngenicoClient.p12"), "KEYSTORE_PASSWORD_PLACEHOLDER");
		System.setProperty("com.landicorp.rkmssrc.port", String.valueOf(rkms.port()));
		pump = new BluetoothPump(reader).attach();
		manager = RP450cDeviceManager.getInstance();
		configuration = manager.getConfigurationManager();
		configuration.activateDevice(new Device(manager.getType(), CommunicationType.Bluetooth, reader.bluetoothName, reader.bluetoothAddress));
		manager.initialize(context, app);
		assertEquals("connected", app.next());
	}

	@After
	public void tearDown() throws Exception {
		app.release(manager);
		pump.detach();
		rkms.close();
	}

	@Test(timeout = 30000)
	public void injectsTheKeysTheServerHandsOut() throws Exception {
		configuration.enableRkiMode(app);
		assertEquals(ResponseCode.Success, app.response().get(Parameter.ResponseCode));
		assertTrue(reader.landi.rkiMode);

		rkms.keys = 2;
		configuration.triggerRki("group", app);
		assertEquals(ResponseCode.Success, app.response().get(Parameter.ResponseCode));
		assertEquals(rkms.sent, injection.keys);
		assertTrue(injection.complete);

		// the link is the manager's again
		configuration.getRKIErrorCode(app);
		assertEquals(0, app.response().get(Parameter.RKIErrorCode));
	}

	@Test(timeout = 30000)
	public void aRefusedInjectionIsAnErrorAndTheReaderKeepsItsCode() throws Exception {
		configuration.triggerRki("", app);
		Map<Parameter, Object> response = app.response();
		assertEquals(ErrorCode.InvalidParameters, response.get(Parameter.ErrorCode));

		rkms.error = "13";
		configuration.triggerRki("group", app);
		response = app.response();
		assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
		assertEquals(ErrorCode.UnknownError, response.get(Parameter.ErrorCode));
		assertTrue(injection.keys.isEmpty());

		configuration.getRKIErrorCode(app);
		assertEquals(1, app.response().get(Parameter.RKIErrorCode));
	}
}
