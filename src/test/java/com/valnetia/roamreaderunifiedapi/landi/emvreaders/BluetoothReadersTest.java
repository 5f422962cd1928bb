package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumMap;
import java.util.Map;

import standin.BluetoothPump;
import standin.LandiCommands;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReadersTest {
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

	/** The manager's search finds the reader, which is activated, connected and released. */
	private void findConnectAndRelease(DeviceManager readerManager) throws Exception {
		manager = readerManager;
		pump = new BluetoothPump(reader).attach();
		manager.searchDevices(context, false, 500L, app);
		pump.inquired(context);
		Device device = (Device) app.next();
		assertEquals(manager.getType(), device.getDeviceType());
		assertEquals(reader.bluetoothAddress, device.getIdentifier());
		assertEquals("complete", app.next());

		manager.getConfigurationManager().activateDevice(device);
		manager.initialize(context, app);
		assertEquals("connected", app.next());
		assertEquals(CommunicationType.Bluetooth, manager.getActiveCommunicationType());
		manager.release();
		assertEquals("disconnected", app.next());
		manager = null;
	}

	@Test
	public void rp450cIsFoundAndConnectedOverBluetooth() throws Exception {
		findConnectAndRelease(RP450cDeviceManager.getInstance());
	}

	@Test
	public void rp750xIsFoundAndConnectedOverBluetooth() throws Exception {
		reader.bluetoothName = "RP750x-000002";
		findConnectAndRelease(RP750XDeviceManager.getInstance());
	}

	private void connect(DeviceManager readerManager) throws Exception {
		pump = new BluetoothPump(reader).attach();
		manager = readerManager;
		manager.getConfigurationManager().activateDevice(new Device(manager.getType(), CommunicationType.Bluetooth,
				reader.bluetoothName, reader.bluetoothAddress));
		manager.initialize(context, app);
		assertEquals("connected", app.next());
	}

	private static Map<Parameter, Object> command(Command command, Object... data) {
		Map<Parameter, Object> map = new EnumMap<>(Parameter.class);
		map.put(Parameter.Command, command);
		for (int i = 0; i < data.length; i += 2)
			map.put((Parameter) data[i], data[i + 1]);
		return map;
	}

	@Test
	public void readsVersionAndCapabilities() throws Exception {
		reader.landi.serialNumber = "70001234";
		connect(RP450cDeviceManager.getInstance());
		ConfigurationManager configuration = manager.getConfigurationManager();
		configuration.readVersion(app);
		Map<Parameter, Object> version = app.response();
		assertEquals(ResponseCode.Success, version.get(Parameter.ResponseCode));
		ReaderVersionInfo info = (ReaderVersionInfo) version.get(Parameter.ReaderVersionInfo);
		assertEquals("RP450c", info.getHardwareType());
		assertEquals("70001234", info.getProductSerialNumber());

		configuration.getDeviceCapabilities(app);
		Map<Parameter, Object> capabilities = app.response();
		assertEquals(ResponseCode.Success, capabilities.get(Parameter.ResponseCode));
		assertEquals(reader.landi.terminalCapabilities, capabilities.get(Parameter.TerminalCapabilities));
	}

	@Test
	public void emvTransactionWithApplicationSelectionStopAndAContactlessTap() throws Exception {
		LandiCommands.Card card = new LandiCommands.Card();
		card.applications.add(new ApplicationIdentifier("A0000000031010", "01", "VISA"));
		card.applications.add(new ApplicationIdentifier("A0000000041010", "02", "MASTERCARD"));
		card.data.put(Parameter.PAN, "5413330089010608");
		connect(RP450cDeviceManager.getInstance());
		TransactionManager transaction = manager.getTransactionManager();

		transaction.sendCommand(command(Command.EMVStartTransaction, Parameter.AmountAuthorizedNumeric, "000000001000"), app);
		reader.landi.insertCard(card);
		Map<Parameter, Object> response = app.response();
		assertEquals(ResponseType.LIST_OF_AIDS, response.get(Parameter.ResponseType));
		assertEquals(card.applications, response.get(Parameter.ListOfApplicationIdentifiers));

		transaction.sendCommand(command(Command.EMVFinalApplicationSelection, Parameter.ApplicationIdentifier, "A0000000041010"), app);
		response = app.response();
		assertEquals(ResponseType.TRANSACTION_DATA, response.get(Parameter.ResponseType));
		assertEquals("A0000000041010", response.get(Parameter.ApplicationIdentifier));
		assertEquals("5413330089010608", response.get(Parameter.PAN));
		// from the follow-up: the KSN of this card read
		assertEquals("FFFF9876543210E00001", response.get(Parameter.KSN));

		transaction.sendCommand(command(Command.StopTransaction), app);
		assertEquals(ResponseCode.Success, app.response().get(Parameter.ResponseCode));

		reader.landi.removeCard();
		transaction.sendCommand(command(Command.EMVStartTransaction, Parameter.AmountAuthorizedNumeric, "000000000500"), app);
		reader.landi.tap(card);
		response = app.response();
		assertEquals(CardType.ContactlessEMV, response.get(Parameter.CardType));
		assertEquals("A0000000031010", response.get(Parameter.ApplicationIdentifier));
		assertEquals("FFFF9876543210E00002", response.get(Parameter.KSN));
	}

	@Test
	public void magneticCardSwipeAndItsCancel() throws Exception {
		LandiCommands.Card card = new LandiCommands.Card();
		card.data.put(Parameter.Track2Data, "5413330089010608=2512201");
		connect(RP450cDeviceManager.getInstance());
		TransactionManager transaction = manager.getTransactionManager();

		transaction.waitForMagneticCardSwipe(app);
		reader.landi.swipe(card);
		Map<Parameter, Object> response = app.response();
		assertEquals(ResponseType.MAGNETIC_CARD_DATA, response.get(Parameter.ResponseType));
		assertEquals("5413330089010608=2512201", response.get(Parameter.Track2Data));
		assertEquals("FFFF9876543210E00001", response.get(Parameter.KSN));

		transaction.waitForMagneticCardSwipe(app);
		for (int i = 0; i < 500 && !reader.isWaiting(); i++)
			Thread.sleep(10);
		transaction.stopWaitingForMagneticCardSwipe();
		response = app.response();
		assertEquals(Command.WaitForMagneticCardSwipe, response.get(Parameter.Command));
		assertEquals(ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand, response.get(Parameter.ErrorCode));
	}

	@Test
	public void anEntryCancelledAtTheKeypadEndsWithItsAbortedCode() throws Exception {
		connect(RP750XDeviceManager.getInstance());
		// answered on the adapter's thread: the caller gets each map as it is handed over
		RoamReaderUnifiedAPI.setPostResponseOnUIThread(false);
		try {
			manager.getConfigurationManager().getKeypadControl().collectTipAmount(app);
			reader.landi.pressCancel();
			Map<Parameter, Object> response = app.response();
			assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
			assertEquals(ErrorCode.TipEntryAborted, response.get(Parameter.ErrorCode));
		} finally {
			RoamReaderUnifiedAPI.setPostResponseOnUIThread(true);
		}
	}
}
