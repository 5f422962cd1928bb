package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.landicorp.download.DownloadTest;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import standin.BluetoothPump;
import standin.ReaderDownload;
import standin.StandInReader;

/** J24: firmware update of an RP450c over Bluetooth, and its cancel. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Harness app = new Harness();
	private final StandInReader reader = new StandInReader();
	private final ReaderDownload loader = new ReaderDownload(reader);
	private BluetoothPump pump;
	private DeviceManager manager;

	@After
	public void tearDown() throws Exception {
		app.release(manager);
		pump.detach();
	}

	@Test(timeout = 30000)
	public void updateIsCancelledThenLoadsTheFileAndTheLinkCloses() throws Exception {
		byte[] uns = DownloadTest.uns(14000);
		File file = folder.newFile("firmware.uns");
		Files.write(file.toPath(), uns);
		Harness.forgetSingletons();
		Context context = RuntimeEnvironment.getApplication();
		pump = new BluetoothPump(reader).attach();
		manager = RP450cDeviceManager.getInstance();
		manager.getConfigurationManager().activateDevice(new Device(manager.getType(), CommunicationType.Bluetooth, reader.bluetoothName, reader.bluetoothAddress));
		manager.initialize(context, app);
		assertEquals("connected", app.next());

		manager.updateFirmware(file.getPath(), 0, app);
		assertEquals("1/4", app.next());
		manager.cancelFirmwareUpdate();
		Map<Parameter, Object> response = app.response();
		assertEquals(Command.UpdateFirmware, response.get(Parameter.Command));
		assertEquals(ErrorCode.UnknownError, response.get(Parameter.ErrorCode));
		assertNull(loader.file);

		// the reader goes on from the frames it holds
		manager.updateFirmware(file.getPath(), 0, app);
		response = app.response();
		assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
		assertArrayEquals(uns, loader.file);
		assertEquals("disconnected", app.next());
		assertEquals(CommunicationType.UNKNOWN, manager.getActiveCommunicationType());
	}
}
