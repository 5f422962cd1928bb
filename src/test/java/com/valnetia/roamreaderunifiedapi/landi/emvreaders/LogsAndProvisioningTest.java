package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import standin.BluetoothPump;
import standin.LandiCommands;
import standin.StandInReader;
import standin.UsbPump;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPump.class)
public class LogsAndProvisioningTest {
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

	private ConfigurationManager connect(CommunicationType transport) throws Exception {
		manager = RP450cDeviceManager.getInstance();
		boolean usb = transport == CommunicationType.USB;
		if (usb)
			UsbPump.plug(context, reader, false);
		else
			pump = new BluetoothPump(reader).attach();
		manager.getConfigurationManager().activateDevice(new Device(DeviceType.RP450c, transport, reader.bluetoothName, usb ? "" : reader.bluetoothAddress));
		manager.initialize(context, app);
		assertEquals("connected", app.next());
		return manager.getConfigurationManager();
	}

	private Map<Parameter, Object> success() throws InterruptedException {
		Map<Parameter, Object> response = app.response();
		assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
		return response;
	}

	@Test
	public void logsAreRecordedRetrievedInPartsDeletedAndReset() throws Exception {
		ConfigurationManager configuration = connect(CommunicationType.USB);
		configuration.startLogRecordViaUSB(app);
		success();
		assertTrue(reader.landi.usbLogging);
		configuration.stopLogRecordViaUSB(app);
		success();
		assertFalse(reader.landi.usbLogging);

		configuration.startLogRecord(false, app);
		success();
		assertTrue(reader.landi.logging);
		manager.getBatteryStatus(app);
		success();
		configuration.stopLogRecord(app);
		success();
		assertFalse(reader.landi.logging);

		// the reader hands its 18 bytes of log over 8 at a time
		reader.landi.logPart = 8;
		configuration.retrieveLog(app);
		assertEquals("FF830400\nFF831000\n", success().get(Parameter.DeviceLogs));
		configuration.resetLog(app);
		success();
		configuration.deleteLog(app);
		success();
		assertEquals("", reader.landi.log.toString());
		configuration.retrieveLog(app);
		assertEquals("", success().get(Parameter.DeviceLogs));
	}

	/** A profile of more than one slice (516 bytes) whose response DOL holds the PAN and the AID. */
	private static String profile(String name) {
		return "{\"processor_profile_config_list\": [{\"name\": \"" + name + "\", \"description\": \"" + "x".repeat(600)
				+ "\", \"dols\": {\"Response\": [\"PAN\", \"ApplicationIdentifier\"], \"Online\": [\"ApplicationCryptogram\"]}}]}";
	}

	@Test
	public void aJsonProfileLongerThanOneSliceIsProvisionedAndItsDolsParseTheAnswers() throws Exception {
		ConfigurationManager configuration = connect(CommunicationType.Bluetooth);
		String text = profile("string");
		configuration.performJsonProvisioningString(text, app);
		success();
		assertEquals(text, reader.landi.json);
		assertEquals(List.of("5A", "4F"), reader.landi.dols.get("Response"));

		File file = File.createTempFile("profile", ".json");
		file.deleteOnExit();
		String fileText = profile("file") + "\n";
		Files.write(file.toPath(), fileText.getBytes(StandardCharsets.US_ASCII));
		configuration.performJsonProvisioning(file.getPath(), app);
		success();
		assertEquals(fileText, reader.landi.json);

		// the reader now answers with every element: the library keeps those of its DOL
		reader.landi.dols.clear();
		LandiCommands.Card card = new LandiCommands.Card();
		card.applications.add(new ApplicationIdentifier("A0000000031010", "01", "VISA"));
		card.data.put(Parameter.PAN, "4761739001010010");
		card.data.put(Parameter.CardholderName, "CARDHOLDER/TEST");
		Map<Parameter, Object> start = new EnumMap<>(Parameter.class);
		start.put(Parameter.Command, Command.EMVStartTransaction);
		start.put(Parameter.AmountAuthorizedNumeric, "000000001000");
		manager.getTransactionManager().sendCommand(start, app);
		reader.landi.insertCard(card);
		Map<Parameter, Object> response = success();
		assertEquals("4761739001010010", response.get(Parameter.PAN));
		assertFalse(response.containsKey(Parameter.CardholderName));
		assertFalse(response.containsKey(Parameter.TerminalCapabilities));
	}
}
