package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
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
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class CommandRulesTest {
	private final Harness app = new Harness();
	private final StandInReader reader = new StandInReader();
	private Context context;
	private BluetoothPump pump;
	private DeviceManager manager;

	@Before
	public void setUp() throws Exception {
		Harness.forgetSingletons();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		if (manager != null)
			app.release(manager);
		if (pump != null)
			pump.detach();
	}

	private ConfigurationManager connectRp750x() throws Exception {
		reader.bluetoothName = "RP750x-000002";
		pump = new BluetoothPump(reader).attach();
		manager = RP750XDeviceManager.getInstance();
		manager.getConfigurationManager().activateDevice(new Device(DeviceType.RP750x, CommunicationType.Bluetooth,
				reader.bluetoothName, reader.bluetoothAddress));
		manager.initialize(context, app);
		assertEquals("connected", app.next());
		return manager.getConfigurationManager();
	}

	private void assertError(Command command, ErrorCode code) throws InterruptedException {
		Map<Parameter, Object> response = app.response();
		assertEquals(command, response.get(Parameter.Command));
		assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
		assertEquals(code, response.get(Parameter.ErrorCode));
	}

	@Test
	public void invalidArgumentsAreAnsweredWithoutSending() throws Exception {
		ConfigurationManager configuration = connectRp750x();
		configuration.getDisplayControl().setBacklightControl(true, (byte) 101, app);
		assertError(Command.SetBacklightControl, ErrorCode.InvalidParameters);
		assertFalse(reader.landi.settings.containsKey(Command.SetBacklightControl));
		// sent, the prompt would wait for the cardholder's PIN
		configuration.getKeypadControl().promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "ISO0", "", "0010", "", false, 30, app);
		assertError(Command.KeyPadControl, ErrorCode.InvalidParameters);
		assertFalse(reader.isWaiting());
	}

	@Test
	public void theRp450cHasNoDisplayOrKeypad() throws Exception {
		ConfigurationManager rp450c = RP450cDeviceManager.getInstance().getConfigurationManager();
		rp450c.getDisplayControl().writeText(1, 1, DisplayTextCharset.ASCII, "Hello", app);
		assertError(Command.DisplayText, ErrorCode.NOT_SUPPORTED_BY_READER);
		rp450c.getKeypadControl().collectZipCode(app);
		assertError(Command.CollectZipCode, ErrorCode.NOT_SUPPORTED_BY_READER);
	}

	@Test
	public void anErrorStatusIsAnsweredWithItsErrorCode() throws Exception {
		ConfigurationManager configuration = connectRp750x();
		// the reader refuses a profile that is not JSON (6A80)
		configuration.performJsonProvisioningString("{\"processor_profile_config_list\": [", app);
		assertError(Command.JsonProvisioning, ErrorCode.InvalidParameters);
		assertNull(reader.landi.json);
	}
}
