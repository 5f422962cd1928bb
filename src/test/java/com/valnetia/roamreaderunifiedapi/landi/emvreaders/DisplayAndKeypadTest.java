package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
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

import java.util.List;
import java.util.Map;

import standin.BluetoothPump;
import standin.StandInAdapter;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class DisplayAndKeypadTest {
	private final Harness app = new Harness();
	private final StandInReader reader = new StandInReader();
	private Context context;
	private BluetoothPump pump;
	private DeviceManager manager;

	@Before
	public void setUp() throws Exception {
		Harness.forgetSingletons();
		context = RuntimeEnvironment.getApplication();
		reader.bluetoothName = "RP750x-000002";
	}

	@After
	public void tearDown() throws Exception {
		if (manager != null)
			app.release(manager);
		if (pump != null)
			pump.detach();
	}

	private void connectRp750x() throws Exception {
		pump = new BluetoothPump(reader).attach();
		manager = RP750XDeviceManager.getInstance();
		manager.getConfigurationManager().activateDevice(new Device(DeviceType.RP750x, CommunicationType.Bluetooth,
				reader.bluetoothName, reader.bluetoothAddress));
		manager.initialize(context, app);
		assertEquals("connected", app.next());
	}

	private Map<Parameter, Object> success() throws InterruptedException {
		Map<Parameter, Object> response = app.response();
		assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
		return response;
	}

	@Test
	public void rp750xDisplayShowsTextImageColourAndBacklight() throws Exception {
		connectRp750x();
		DisplayControl display = manager.getConfigurationManager().getDisplayControl();
		display.writeText(2, 1, DisplayTextCharset.ASCII, "Insert card", app);
		success();
		assertEquals("Insert card", reader.landi.display);
		display.returnToHomeScreen(app);
		success();
		assertEquals("", reader.landi.display);
		display.enableBackLight(true, app);
		success();
		assertEquals("01", reader.landi.settings.get(Command.EnableBacklight));
		display.changeBackgroundImage("logo", app);
		success();
		assertEquals("6C6F676F", reader.landi.settings.get(Command.ChangeBackgroundImage));
		display.changeBackgroundColor(255, 128, 0, app);
		success();
		assertEquals("FF8000", reader.landi.settings.get(Command.ChangeBackgroundColor));
	}

	@Test
	public void mobyTapDisplayShowsAMenuClearsAndSetsItsBacklight() throws Exception {
		manager = MobyTapDeviceManager.getInstance();
		((MobyTapDeviceManager) manager).initialize(context, app, new StandInAdapter(reader));
		assertEquals("connected", app.next());
		DisplayControl display = manager.getConfigurationManager().getDisplayControl();
		display.showMenuOptions("Pay with", List.of("Card", "Points"), DisplayTextCharset.ASCII, app);
		reader.landi.pressKeys("2");
		assertEquals(2, success().get(Parameter.CustomMenuSelectionResponse));
		assertEquals("Pay with", reader.landi.display);
		display.clearDisplay(app);
		success();
		assertEquals("", reader.landi.display);
		display.setBacklightControl(true, (byte) 80, app);
		success();
		assertEquals("0150", reader.landi.settings.get(Command.SetBacklightControl));
	}

	@Test
	public void rp750xKeypadTakesPinsKeyedCardZipTipKeyAndMenu() throws Exception {
		connectRp750x();
		KeyPadControl keypad = manager.getConfigurationManager().getKeypadControl();
		keypad.promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "ISO0", "1", "0010", "", false, 30, app);
		reader.landi.pressKeys("1234");
		Map<Parameter, Object> pin = success();
		assertEquals("FFFF9876543210E00000", pin.get(Parameter.KSN));
		assertEquals("041234FFFFFFFFFF", pin.get(Parameter.PINBlock));
		keypad.promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode.ENGLISH, "ISO0", "1", "0010", false, 30, app);
		reader.landi.pressKeys("98765");
		assertEquals("0598765FFFFFFFFF", success().get(Parameter.PINBlock));
		// Enter without digits: the cardholder bypasses the PIN
		keypad.promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "ISO0", "1", "0010", "", false, 30, app);
		reader.landi.pressKeys("");
		assertEquals(ErrorCode.PIN_BY_PASS, app.response().get(Parameter.ErrorCode));

		keypad.collectKeyedCardData(app);
		reader.landi.pressKeys("4761739001010010=2512");
		Map<Parameter, Object> keyed = success();
		assertEquals("4761739001010010", keyed.get(Parameter.PAN));
		assertEquals("2512", keyed.get(Parameter.ApplicationExpirationDate));
		assertEquals("FFFF9876543210E00001", keyed.get(Parameter.KSN));

		keypad.collectZipCode(app);
		reader.landi.pressKeys("94107");
		assertEquals("94107", success().get(Parameter.ZipCode));
		keypad.collectTipAmount(app);
		reader.landi.pressKeys("250");
		assertEquals("250", success().get(Parameter.TipAmount));
		keypad.captureKeyPress(5, app);
		reader.landi.pressKeys("7");
		assertEquals("7", success().get(Parameter.KeyPressed));
		manager.getConfigurationManager().getDisplayControl().showMenuOptions("Receipt", List.of("Yes", "No"), DisplayTextCharset.ASCII, app);
		reader.landi.pressKeys("1");
		assertEquals(1, success().get(Parameter.CustomMenuSelectionResponse));
	}
}
