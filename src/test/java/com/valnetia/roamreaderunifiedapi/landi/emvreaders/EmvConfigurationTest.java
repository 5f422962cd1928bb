/*
 * Drives one connection from the ConnectedRp450c rule through the ConfigurationManager calls for
 * AIDs, CA public keys, DOLs and contactless settings, then checks what the reader's landi state
 * now holds. Every call is followed by rp450c.ok with the matching Command, which waits for that
 * response. Because of that wait, each assert on landi runs only after the reader has answered.
 * The steps share the one connection and the one landi object, so they run strictly in the order
 * written and later checks see the effects of earlier calls.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import standin.LandiCommands;

/** J13: the AIDs, CA public keys, DOLs and contactless options the reader is given. */
@RunWith(RobolectricTestRunner.class)
public class EmvConfigurationTest {
	/**
	 * The rule provides the connected manager, its configuration manager, the Harness as
	 * rp450c.app and the reader whose landi field records what each command changed.
	 */
	@Rule
	public final ConnectedRp450c rp450c = new ConnectedRp450c();

	@Test
	public void theReaderKeepsTheAidsKeysDolsAndContactlessOptionsItIsSent() throws Exception {
		ConfigurationManager configuration = rp450c.configuration;
		LandiCommands landi = rp450c.reader.landi;
		// more than one batch of five
		Set<ApplicationIdentifier> aids = new LinkedHashSet<>();
		// For i = 1 this builds AID "A0000000011010" with "01" and "APP1", up to "A0000000061010",
		// "06" and "APP6". LinkedHashSet keeps that insertion order.
		for (int i = 1; i <= 6; i++)
			aids.add(new ApplicationIdentifier("A00000000" + i + "1010", "0" + i, "APP" + i));
		configuration.submitAIDList(aids, rp450c.app);
		rp450c.ok(Command.SubmitAIDsList);
		// Copying the set into an ArrayList makes the compare order-sensitive, so the reader must
		// keep all six AIDs in the order they were submitted.
		assertEquals(new ArrayList<>(aids), landi.aids);
		// Only the AID string is set; the null second and third arguments must still compare equal
		// in the list the reader keeps.
		ApplicationIdentifier contactless = new ApplicationIdentifier("A0000000031010", null, null);
		configuration.submitContactlessAIDList(Set.of(contactless), rp450c.app);
		rp450c.ok(Command.SubmitContactlessAIDsList);
		assertEquals(List.of(contactless), landi.contactlessAids);
		// The assert below checks only landi.aids, so what clearing does to the contactless list
		// is not covered here.
		configuration.clearAIDSList(rp450c.app);
		rp450c.ok(Command.ClearAIDsList);
		assertTrue(landi.aids.isEmpty());

		// The two keys differ in RID and index, so revoking the first must remove that one key and
		// leave the second in landi.publicKeys.
		PublicKey visa = new PublicKey("A000000003", "92", "C0FFEE01", "03", "11223344556677889900AABBCCDDEEFF00112233");
		PublicKey mastercard = new PublicKey("A000000004", "05", "BEEF", "010001", "00112233445566778899AABBCCDDEEFF00112233");
		configuration.submitPublicKey(visa, rp450c.app);
		rp450c.ok(Command.SubmitPublicKey);
		configuration.submitPublicKey(mastercard, rp450c.app);
		rp450c.ok(Command.SubmitPublicKey);
		configuration.revokePublicKey(visa, rp450c.app);
		rp450c.ok(Command.RevokePublicKey);
		assertEquals(List.of(mastercard), landi.publicKeys);

		// the amount DOL goes without the KSN and encrypted track, which the reader adds itself
		configuration.setAmountDOL(new ArrayList<>(Arrays.asList(Parameter.AmountAuthorizedNumeric, Parameter.KSN, Parameter.EncryptedTrack)), rp450c.app);
		rp450c.ok(Command.ConfigureAmountDOLData);
		// Each DOL is kept in landi.dols under its own name and each Parameter as its tag:
		// AmountAuthorizedNumeric as "9F02", PAN as "5A", ApplicationCryptogram as "9F26" and
		// TerminalVerificationResults as "95".
		assertEquals(List.of("9F02"), landi.dols.get("Amount"));
		configuration.setResponseDOL(new ArrayList<>(Arrays.asList(Parameter.PAN, Parameter.ApplicationCryptogram)), rp450c.app);
		rp450c.ok(Command.ConfigureResponseDOLData);
		assertEquals(List.of("5A", "9F26"), landi.dols.get("Response"));
		configuration.setContactlessOnlineDOL(new ArrayList<>(List.of(Parameter.TerminalVerificationResults)), rp450c.app);
		rp450c.ok(Command.ConfigureContactlessOnlineDOLData);
		assertEquals(List.of("95"), landi.dols.get("ContactlessOnline"));

		// Disable comes before enable so that each of the two asserts sees the flag actually
		// change.
		configuration.disableContactless(rp450c.app);
		rp450c.ok(Command.DisableContactless);
		assertFalse(landi.contactless);
		configuration.enableContactless(rp450c.app);
		rp450c.ok(Command.EnableContactless);
		assertTrue(landi.contactless);
		// CVM and online cryptogram; online and qVSDC; the outcome shown for 3 s
		configuration.configureContactlessTransactionOptions(true, false, false, true, true, false, false, true, false, false, false, 3000, rp450c.app);
		rp450c.ok(Command.ConfigureContactlessTransaction);
		// The reader keeps the encoded options as one hex string under the command. Changing the
		// order of the flags or the time value changes this exact string.
		assertEquals("41840BB8", landi.settings.get(Command.ConfigureContactlessTransaction));
	}
}
