/*
 * Runs the same cancel-then-resume firmware update on two connections: the reader from the
 * ConnectedRp450c rule, and an RP750XDeviceManager reached over USB through the UsbPump shadow.
 * The shared helper writes generated .uns bytes into a temporary file and starts the update. It
 * cancels after the first progress event, then starts the update again and checks that the
 * ReaderDownload loader ends up with exactly those bytes. Both tests carry a 30 s timeout, since
 * each Harness wait can last up to 5 s.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.landicorp.download.DownloadTest;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import standin.ReaderDownload;
import standin.StandInReader;
import standin.UsbPump;

/** J24: firmware update of an RP450c over Bluetooth and of an RP750x over USB, and its cancel. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
	/**
	 * JUnit deletes the firmware file with this folder after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public final ConnectedRp450c rp450c = new ConnectedRp450c();

	@Test(timeout = 30000)
	public void updateIsCancelledThenLoadsTheFileAndTheLinkCloses() throws Exception {
		DeviceManager manager = rp450c.manager;
		// a cancel with no update running leaves the next one alone
		manager.cancelFirmwareUpdate();
		updateIsCancelledThenLoadsTheFile(manager, rp450c.app, new ReaderDownload(rp450c.reader));
		// After the update finishes on this connection, the harness sees "disconnected" and the
		// manager then reports CommunicationType.UNKNOWN as its active type.
		assertEquals("disconnected", rp450c.app.next());
		assertEquals(CommunicationType.UNKNOWN, manager.getActiveCommunicationType());
	}

	@Test(timeout = 30000)
	@Config(shadows = UsbPump.class)
	public void updateOverUsbIsCancelledThenLoadsTheFile() throws Exception {
		StandInReader reader = new StandInReader();
		ReaderDownload loader = new ReaderDownload(reader);
		// The reader is plugged in before the manager is set up; false is passed as given.
		UsbPump.plug(RuntimeEnvironment.getApplication(), reader, false);
		Harness app = new Harness();
		DeviceManager manager = RP750XDeviceManager.getInstance();
		// activateDevice names the device type and USB before initialize, which then reports
		// "connected" to the harness.
		manager.getConfigurationManager().activateDevice(new Device(DeviceType.RP750x, CommunicationType.USB, "RP750x", ""));
		manager.initialize(RuntimeEnvironment.getApplication(), app);
		assertEquals("connected", app.next());
		updateIsCancelledThenLoadsTheFile(manager, app, loader);
		// This test builds its own manager rather than using the rule's, so it releases the
		// manager itself.
		app.release(manager);
	}

	private void updateIsCancelledThenLoadsTheFile(DeviceManager manager, Harness app, ReaderDownload loader) throws Exception {
		// The generated bytes are written to disk and later compared with what the loader
		// received.
		byte[] uns = DownloadTest.uns(14000);
		File file = folder.newFile("firmware.uns");
		Files.write(file.toPath(), uns);
		manager.updateFirmware(file.getPath(), 0, app);
		// "1/4" reaches the harness as the additional text of a progress event. The cancel follows
		// this first step, so the transfer is stopped partway.
		assertEquals("1/4", app.next());
		manager.cancelFirmwareUpdate();
		Map<Parameter, Object> response = app.response();
		assertEquals(Command.UpdateFirmware, response.get(Parameter.Command));
		// A cancelled update answers UpdateFirmware with ErrorCode.UnknownError. loader.file stays
		// null because the reader never assembled a whole file.
		assertEquals(ErrorCode.UnknownError, response.get(Parameter.ErrorCode));
		assertNull(loader.file);

		// the reader goes on from the frames it holds
		manager.updateFirmware(file.getPath(), 0, app);
		// The second run must succeed, and the loader must hold exactly the written bytes, with no
		// frame lost or repeated across the cancel.
		assertEquals(Command.UpdateFirmware, app.ok().get(Parameter.Command));
		assertArrayEquals(uns, loader.file);
	}
}
