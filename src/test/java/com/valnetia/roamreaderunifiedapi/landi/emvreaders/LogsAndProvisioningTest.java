/*
 * Exercises the reader's logging commands and JSON provisioning through the rule's
 * ConfigurationManager. The log test turns USB logging and ordinary logging on and off, then
 * reads, resets and deletes the log. The provisioning test sends a profile as a string and then as
 * a file, and checks the DOL tags the reader keeps. It then runs a card transaction to show that
 * the response is limited to the provisioned Response DOL. The last test checks how an error
 * status is answered.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import standin.LandiCommands;

/** J20 the reader's logs, J21 JSON provisioning. */
@RunWith(RobolectricTestRunner.class)
public class LogsAndProvisioningTest {
	@Rule
	public final ConnectedRp450c rp450c = new ConnectedRp450c();

	@Test
	public void logsAreRecordedRetrievedInPartsDeletedAndReset() throws Exception {
		ConfigurationManager configuration = rp450c.configuration;
		LandiCommands landi = rp450c.reader.landi;
		configuration.startLogRecordViaUSB(rp450c.app);
		// These responses go through app.ok() alone, so only ResponseCode.Success is checked, not
		// the command.
		rp450c.app.ok();
		assertTrue(landi.usbLogging);
		configuration.stopLogRecordViaUSB(rp450c.app);
		rp450c.app.ok();
		assertFalse(landi.usbLogging);

		configuration.startLogRecord(false, rp450c.app);
		rp450c.app.ok();
		assertTrue(landi.logging);
		// One request made between startLogRecord and stopLogRecord, while landi.logging is true.
		rp450c.manager.getBatteryStatus(rp450c.app);
		rp450c.app.ok();
		configuration.stopLogRecord(rp450c.app);
		rp450c.app.ok();
		assertFalse(landi.logging);

		// the reader hands its 18 bytes of log over 8 at a time
		landi.logPart = 8;
		configuration.retrieveLog(rp450c.app);
		// The 18 bytes are the two 8-character lines, each with its newline: 9 + 9.
		assertEquals("FF830400\nFF831000\n", rp450c.app.ok().get(Parameter.DeviceLogs));
		configuration.resetLog(rp450c.app);
		rp450c.app.ok();
		configuration.deleteLog(rp450c.app);
		rp450c.app.ok();
		// After resetLog and deleteLog the reader's log is empty, and a fresh read returns ""
		// rather than null.
		assertEquals("", landi.log.toString());
		configuration.retrieveLog(rp450c.app);
		assertEquals("", rp450c.app.ok().get(Parameter.DeviceLogs));
	}

	/** A profile of more than one slice (516 bytes) whose response DOL holds the PAN and the AID. */
	private static String profile(String name) {
		return "{\"processor_profile_config_list\": [{\"name\": \"" + name + "\", \"description\": \"" + "x".repeat(600)
				+ "\", \"dols\": {\"Response\": [\"PAN\", \"ApplicationIdentifier\"], \"Online\": [\"ApplicationCryptogram\"]}}]}";
	}

	@Test
	public void aJsonProfileLongerThanOneSliceIsProvisionedAndItsDolsParseTheAnswers() throws Exception {
		ConfigurationManager configuration = rp450c.configuration;
		LandiCommands landi = rp450c.reader.landi;
		String text = profile("string");
		configuration.performJsonProvisioningString(text, rp450c.app);
		rp450c.app.ok();
		// The reader must join the parts back into exactly the text that was sent.
		assertEquals(text, landi.json);
		assertEquals(List.of("5A", "4F"), landi.dols.get("Response"));

		File file = File.createTempFile("profile", ".json");
		file.deleteOnExit();
		// The trailing newline must survive in landi.json, so the file has to be sent byte for
		// byte, newline included.
		String fileText = profile("file") + "\n";
		Files.write(file.toPath(), fileText.getBytes(StandardCharsets.US_ASCII));
		configuration.performJsonProvisioning(file.getPath(), rp450c.app);
		rp450c.app.ok();
		assertEquals(fileText, landi.json);

		// the reader now answers with every element: the library keeps those of its DOL
		landi.dols.clear();
		LandiCommands.Card card = new LandiCommands.Card();
		card.applications.add(new ApplicationIdentifier("A0000000031010", "01", "VISA"));
		card.data.put(Parameter.PAN, "4761739001010010");
		card.data.put(Parameter.CardholderName, "CARDHOLDER/TEST");
		Map<Parameter, Object> start = new EnumMap<>(Parameter.class);
		start.put(Parameter.Command, Command.EMVStartTransaction);
		start.put(Parameter.AmountAuthorizedNumeric, "000000001000");
		// The amount is 12 digits. The card is inserted only after the start command has been
		// sent, so the reader is already waiting for it.
		rp450c.manager.getTransactionManager().sendCommand(start, rp450c.app);
		landi.insertCard(card);
		Map<Parameter, Object> response = rp450c.app.ok();
		assertEquals("4761739001010010", response.get(Parameter.PAN));
		assertFalse(response.containsKey(Parameter.CardholderName));
		assertFalse(response.containsKey(Parameter.TerminalCapabilities));
	}

	@Test
	public void anErrorStatusIsAnsweredWithItsErrorCode() throws Exception {
		// the reader refuses a profile that is not JSON (6A80)
		rp450c.configuration.performJsonProvisioningString("{\"processor_profile_config_list\": [", rp450c.app);
		// response() is used rather than ok() because the answer is an error. The status maps to
		// ErrorCode.InvalidParameters, and landi.json stays null because nothing was stored.
		Map<Parameter, Object> response = rp450c.app.response();
		assertEquals(Command.JsonProvisioning, response.get(Parameter.Command));
		assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
		assertEquals(ErrorCode.InvalidParameters, response.get(Parameter.ErrorCode));
		assertNull(rp450c.reader.landi.json);
	}
}
