/*
 * Two tests on the rule's connected reader. The first goes through KSN reads, key selection,
 * session keys, the end-to-end encryption settings and RSA-OAEP keys. The second has the reader
 * compute a MAC and then verify it. Each call is followed by rp450c.ok with the expected Command
 * before the reader's landi state or the response map is inspected, so the calls run one after
 * another.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.E2EEMode;
import com.valnetia.roamreaderunifiedapi.constants.E2EEParameter;
import com.valnetia.roamreaderunifiedapi.constants.EMVFormat;
import com.valnetia.roamreaderunifiedapi.constants.EncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.EndPanEncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.KeyUsage;
import com.valnetia.roamreaderunifiedapi.constants.MSRFormat;
import com.valnetia.roamreaderunifiedapi.constants.MacAlgorithm;
import com.valnetia.roamreaderunifiedapi.constants.PaddingType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.LandiCommands;

/** J18 the reader's keys and end-to-end encryption, J19 MACs computed and verified by the reader. */
@RunWith(RobolectricTestRunner.class)
public class KeysAndMacTest {
	@Rule
	public final ConnectedRp450c rp450c = new ConnectedRp450c();

	@Test
	public void keysAreReadLoadedSelectedAndTheEncryptionConfigured() throws Exception {
		ConfigurationManager configuration = rp450c.configuration;
		LandiCommands landi = rp450c.reader.landi;
		// Only slot 2 is preset. The call without a slot must answer with a different KSN, so the
		// no-argument form does not read slot 2.
		landi.ksns.put(2, "FFFF0000000002E00007");
		configuration.retrieveKSN(rp450c.app);
		assertEquals("FFFF9876543210E00000", rp450c.ok(Command.RetrieveKSN).get(Parameter.KSN));
		configuration.retrieveKSN(2, rp450c.app);
		assertEquals("FFFF0000000002E00007", rp450c.ok(Command.RetrieveKSN).get(Parameter.KSN));
		configuration.selectE2EKey(2, rp450c.app);
		rp450c.ok(Command.SelectE2EKey);
		// Selecting slot 2 is recorded in landi.e2eKey as the int 2.
		assertEquals(2, landi.e2eKey);

		// Two loadSessionKey overloads are used: this one takes no KeyUsage, and the next passes
		// KeyUsage.MACGeneration. Each key ends up in landi.sessionKeys under its name, which
		// gives the two-entry map checked below.
		configuration.loadSessionKey(1, "00112233445566778899AABBCCDDEEFF", "TPK1", "FFEEDDCCBBAA9988", "A1B2C3", "D4E5F6", rp450c.app);
		rp450c.ok(Command.LoadSessionKey);
		configuration.loadSessionKey(0, KeyUsage.MACGeneration, "0123456789ABCDEF", "TAK1", "FFEEDDCCBBAA9988", "D4E5F6", rp450c.app);
		rp450c.ok(Command.LoadSessionKey);
		assertEquals(Map.of("TPK1", "00112233445566778899AABBCCDDEEFF", "TAK1", "0123456789ABCDEF"), landi.sessionKeys);

		// Sets the custom configuration, then reads it back through getE2EEConfig. The response
		// holds a nested map keyed by E2EEParameter, of which three fields are checked.
		configuration.setE2EECustomConfig(E2EEMode.Custom, 0, true, EndPanEncryptionType.FirstSixLastFourClear, EncryptionType.AES128,
				PaddingType.PKCS7, MSRFormat.Ascii, EMVFormat.Dol, rp450c.app);
		rp450c.ok(Command.SetE2EECustomConfig);
		configuration.getE2EEConfig(rp450c.app);
		Map<?, ?> config = (Map<?, ?>) rp450c.ok(Command.GetE2EEConfig).get(Parameter.E2EEConfig);
		assertEquals(E2EEMode.Custom, config.get(E2EEParameter.Mode));
		assertEquals(EndPanEncryptionType.FirstSixLastFourClear, config.get(E2EEParameter.EndPanEncryption));
		assertEquals(EMVFormat.Dol, config.get(E2EEParameter.EmvFormat));
		configuration.resetE2EECustomConfig(rp450c.app);
		rp450c.ok(Command.ResetE2EECustomConfig);
		// After the reset, landi.e2ee holds six ints with only the first set to 1. The raw values
		// are compared, so the reset state is pinned here exactly.
		assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0}, landi.e2ee);
		configuration.setE2EEObfuscationLevel(2, rp450c.app);
		rp450c.ok(Command.E2EEObfuscationLevel);
		// Level 2 is kept as the two-digit hex string "02".
		assertEquals("02", landi.settings.get(Command.E2EEObfuscationLevel));

		// The key and signature hex strings are passed as given. The key is then selected and
		// deleted by its name, and deletion removes the entry from landi.rsaKeys.
		configuration.updateRsaOaepPublicKeyDynamically("HOST1", "3082010A0282010100C0FFEE", "5349474E", rp450c.app);
		rp450c.ok(Command.UpdateRsaOaepPublicKeyDynamically);
		configuration.selectRsaOaepPublicKey("HOST1", rp450c.app);
		rp450c.ok(Command.SelectRsaOaepPublicKey);
		assertEquals("HOST1", landi.selectedRsaKey);
		configuration.deleteRsaOaepPublicKey("HOST1", rp450c.app);
		rp450c.ok(Command.DeleteRsaOaepPublicKey);
		assertFalse(landi.rsaKeys.containsKey("HOST1"));
	}

	@Test
	public void theReaderComputesAMacAndVerifiesIt() throws Exception {
		ConfigurationManager configuration = rp450c.configuration;
		// The reader returns a 16-hex-digit MAC. That MAC is fed back unchanged to verify, with
		// the same algorithm, key name and data, so verification must answer true.
		configuration.computeMacWithMasterSessionEncryption(MacAlgorithm.ANSIX9_19, "TAK1", "0102030405060708090A", rp450c.app);
		String mac = (String) rp450c.ok(Command.ComputeMacMasterSession).get(Parameter.MAC);
		assertEquals("0808030405060708", mac);
		configuration.verifyMacWithMasterSessionEncryption(MacAlgorithm.ANSIX9_19, "TAK1", mac, "0102030405060708090A", rp450c.app);
		assertEquals(true, rp450c.ok(Command.VerifyMacMasterSession).get(Parameter.VerifyMacResult));
	}
}
