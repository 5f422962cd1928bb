package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.landicorp.download.DownloadTest;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import standin.ReaderDownload;

/** J24: firmware update of an RP450c over Bluetooth, and its cancel. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public final ConnectedRp450c rp450c = new ConnectedRp450c();

	@Test(timeout = 30000)
	public void updateIsCancelledThenLoadsTheFileAndTheLinkCloses() throws Exception {
		ReaderDownload loader = new ReaderDownload(rp450c.reader);
		byte[] uns = DownloadTest.uns(14000);
		File file = folder.newFile("firmware.uns");
		Files.write(file.toPath(), uns);
		DeviceManager manager = rp450c.manager;

		manager.updateFirmware(file.getPath(), 0, rp450c.app);
		assertEquals("1/4", rp450c.app.next());
		manager.cancelFirmwareUpdate();
		Map<Parameter, Object> response = rp450c.app.response();
		assertEquals(Command.UpdateFirmware, response.get(Parameter.Command));
		assertEquals(ErrorCode.UnknownError, response.get(Parameter.ErrorCode));
		assertNull(loader.file);

		// the reader goes on from the frames it holds
		manager.updateFirmware(file.getPath(), 0, rp450c.app);
		rp450c.ok(Command.UpdateFirmware);
		assertArrayEquals(uns, loader.file);
		assertEquals("disconnected", rp450c.app.next());
		assertEquals(CommunicationType.UNKNOWN, manager.getActiveCommunicationType());
	}
}
