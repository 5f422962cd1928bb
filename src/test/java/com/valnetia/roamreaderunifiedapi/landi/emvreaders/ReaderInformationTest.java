/*
 * Drives a connected RP450c through its ConfigurationManager and checks each answer, after setting
 * fields on the reader's landi model that those answers should carry back. Every request is sent
 * with rp450c.app as the listener. It is followed by rp450c.ok for the expected Command, which
 * returns the response map to check. The second test builds KeyMappingInfo and
 * ReaderVersionInfoExt straight from bytes and checks that equals compares every field.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.FileVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.KernelVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfoExt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

/** J12: the reader's information, echo and raw commands. */
@RunWith(RobolectricTestRunner.class)
public class ReaderInformationTest {
	/**
	 * The rule supplies the reader, manager, configuration manager and listener that each test
	 * uses. JUnit makes a new test object for each method, so every test gets its own connection.
	 */
	@Rule
	public final ConnectedRp450c rp450c = new ConnectedRp450c();

	@Test
	public void readsItsVersionsCapabilitiesKeysBatteryAndAnswersEchoAndRawCommands() throws Exception {
		ConfigurationManager configuration = rp450c.configuration;
		// Set before readVersion so the answer carries it; the ProductSerialNumber assertion below
		// expects the same value back.
		rp450c.reader.landi.serialNumber = "70001234";
		configuration.readVersion(rp450c.app);
		// ok is given the Command the response must belong to. The cast assumes the map holds a
		// ReaderVersionInfo under that key.
		ReaderVersionInfo info = (ReaderVersionInfo) rp450c.ok(Command.ReadVersion).get(Parameter.ReaderVersionInfo);
		assertEquals("RP450c", info.getHardwareType());
		assertEquals("70001234", info.getProductSerialNumber());
		configuration.getDeviceCapabilities(rp450c.app);
		assertEquals(rp450c.reader.landi.terminalCapabilities, rp450c.ok(Command.ReadCapabilities).get(Parameter.TerminalCapabilities));

		configuration.readVersionExt(rp450c.app);
		ReaderVersionInfoExt version = (ReaderVersionInfoExt) rp450c.ok(Command.ReadVersionExt).get(Parameter.ReaderVersionInfoExt);
		assertEquals("EMV_CTLS_1.0", version.getContactlessReaderApplication());
		// Index 1 is the second kernel in the list, expected to be the PAYPASS kernel with id 2.
		assertEquals(KernelVersionInfo.newInstance(2, "PAYPASS", "3.1"), version.getKernelInfo().get(1));
		assertEquals("RP450c", version.getDeviceType());

		configuration.readModuleVersion(rp450c.app);
		assertEquals("BT_1.0", rp450c.ok(Command.ReadModuleVersion).get(Parameter.ModuleVersion));
		// The version written here is what getFirmwareVersion must return, so set has to run
		// before get.
		configuration.setFirmwareVersion(FirmwareComponentType.EmvKernel, "EMV_2.1.0", rp450c.app);
		rp450c.ok(Command.SetFirmwareVersion);
		configuration.getFirmwareVersion(FirmwareComponentType.EmvKernel, rp450c.app);
		assertEquals("EMV_2.1.0", rp450c.ok(Command.GetFirmwareVersion).get(Parameter.FirmwareVersion));
		configuration.getFirmwareChecksumInfo(FirmwareChecksumType.SHA1, rp450c.app);
		// Only the shape is checked: forty uppercase hex digits, the length of a SHA-1 digest. The
		// checksum itself depends on content the test does not fix.
		assertTrue(((String) rp450c.ok(Command.GetFirmwareChecksumInfo).get(Parameter.FirmwareChecksum)).matches("[0-9A-F]{40}"));

		configuration.readCertificateFilesVersion(rp450c.app);
		assertEquals(Arrays.asList(FileVersionInfo.newInstance("CA_1.0"), FileVersionInfo.newInstance("DEVICE_1.0")),
				rp450c.ok(Command.ReadCertificateFilesVersion).get(Parameter.CertificateFilesVersion));
		configuration.readKeyMappingInfo(rp450c.app);
		KeyMappingInfo.DUKPTKey key = ((KeyMappingInfo) rp450c.ok(Command.ReadKeyMappingInfo).get(Parameter.KeyMappingInfo)).getDukptKeyList().get(0);
		assertEquals("DATA", key.getKeyName());
		assertEquals("FFFF9876543210E00000", key.getKsn());

		// With charging set, the answer's level is expected to be -1 rather than a percentage.
		rp450c.reader.landi.charging = true;
		rp450c.manager.getBatteryLevelWithChargingStatus(rp450c.app);
		Map<Parameter, Object> battery = rp450c.ok(Command.BatteryInfoWithChargingStatus);
		assertEquals(true, battery.get(Parameter.IsDeviceCharging));
		assertEquals(-1, battery.get(Parameter.BatteryLevel));

		configuration.launchEchoCommand(rp450c.app);
		assertEquals("FFFFFFFF0009", rp450c.ok(Command.EchoCommand).get(Parameter.RawResponse));
		configuration.sendRawcommand("FF830C00000000", rp450c.app);
		assertEquals("42545F312E309000", rp450c.ok(Command.RawCommand).get(Parameter.RawResponseWithResponseCode));

		// the reader goes out of range: the last error is the Bluetooth link's
		rp450c.pump.disconnect(RuntimeEnvironment.getApplication());
		// The disconnect event reaches the listener first, and next must consume it before
		// getLastErrorCode. Otherwise the later ok would see the event instead of the
		// LastErrorCode response.
		assertEquals("disconnected", rp450c.app.next());
		configuration.getLastErrorCode(rp450c.app);
		assertEquals(20, rp450c.ok(Command.LastErrorCode).get(Parameter.LastErrorCode));
	}

	@Test
	public void keyMappingAndShortVersionExtCompareEveryField() {
		// The text is bracketed NAME:VALUE pairs ending in semicolons. A KSN with no value must
		// differ in both directions, so the symmetry of equals is checked.
		KeyMappingInfo dukpt = keys("[KYN:DATA;KSN:01;]");
		assertEquals(dukpt, keys("[KYN:DATA;KSN:01;]"));
		assertFalse(dukpt.equals(keys("[KYN:DATA;KSN]")));
		assertFalse(keys("[KYN:DATA;KSN]").equals(dukpt));
		// An extra CPD field also makes the objects unequal, so equals compares the whole field
		// set and not the key name alone.
		assertFalse(dukpt.equals(keys("[KYN:DATA;KSN:01;CPD:99;]")));
		assertFalse(keys("[KYN:PIN;KCV:11;]").equals(keys("[KYN:MAC;KCV:11;]")));
		assertFalse(keys("[KYN:PIN;KCV:11;]").equals(keys("[KYN:PIN;KCV:22;]")));

		// Ten bytes parse to no fields: toString gives {} and two such objects still compare
		// equal. A 1064-byte buffer yields an object that differs.
		ReaderVersionInfoExt tooShort = ReaderVersionInfoExt.newInstance(new byte[10]);
		assertEquals("{}", tooShort.toString());
		assertEquals(tooShort, ReaderVersionInfoExt.newInstance(new byte[10]));
		assertFalse(tooShort.equals(ReaderVersionInfoExt.newInstance(new byte[1064])));
	}

	/**
	 * getBytes uses the platform default charset; every text passed here is ASCII.
	 */
	private static KeyMappingInfo keys(String text) {
		return new KeyMappingInfo(text.getBytes());
	}
}
