/*
 * Runs the display and keypad controls of an RP750x connected by the ConnectedRp450c rule, and
 * checks what the reader's LandiCommands records: the text shown, each setting keyed by its
 * command, and the keys handed to it through pressKeys or pressCancel. Each keypad prompt is sent
 * first and answered by the key presses that follow. The last tests check answers given without
 * any sending, for invalid arguments and for an RP450c, which has neither display nor keypad.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import standin.LandiCommands;

/** J25 the RP750x's display, J26 its keypad, and the rules of both. */
@RunWith(RobolectricTestRunner.class)
public class DisplayAndKeypadTest {
	@Rule
	public final ConnectedRp450c rp750x = new ConnectedRp450c(DeviceType.RP750x);

	/**
	 * Reads the next answer with response() rather than ok(), since an error is expected, then
	 * checks its command, its error response code and its error code.
	 */
	private void assertError(Command command, ErrorCode code) throws InterruptedException {
		Map<Parameter, Object> response = rp750x.app.response();
		assertEquals(command, response.get(Parameter.Command));
		assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
		assertEquals(code, response.get(Parameter.ErrorCode));
	}

	@Test
	public void rp750xDisplayShowsTextImageColourAndBacklight() throws Exception {
		LandiCommands landi = rp750x.reader.landi;
		DisplayControl display = rp750x.configuration.getDisplayControl();
		display.writeText(2, 1, DisplayTextCharset.ASCII, "Insert card", rp750x.app);
		rp750x.app.ok();
		assertEquals("Insert card", landi.display);
		display.returnToHomeScreen(rp750x.app);
		rp750x.app.ok();
		// Returning to the home screen clears the text the reader shows.
		assertEquals("", landi.display);
		display.enableBackLight(true, rp750x.app);
		rp750x.app.ok();
		assertEquals("01", landi.settings.get(Command.EnableBacklight));
		display.changeBackgroundImage("logo", rp750x.app);
		rp750x.app.ok();
		assertEquals("6C6F676F", landi.settings.get(Command.ChangeBackgroundImage));
		// Each component becomes two hex digits, 255 as FF, 128 as 80 and 0 as 00, giving FF8000.
		display.changeBackgroundColor(255, 128, 0, rp750x.app);
		rp750x.app.ok();
		assertEquals("FF8000", landi.settings.get(Command.ChangeBackgroundColor));
	}

	@Test
	public void rp750xKeypadTakesPinsKeyedCardZipTipKeyAndMenu() throws Exception {
		LandiCommands landi = rp750x.reader.landi;
		KeyPadControl keypad = rp750x.configuration.getKeypadControl();
		keypad.promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "ISO0", "1", "0010", "", false, 30, rp750x.app);
		landi.pressKeys("1234");
		Map<Parameter, Object> pin = rp750x.app.ok();
		assertEquals("FFFF9876543210E00000", pin.get(Parameter.KSN));
		// The expected block is the digit count, the digits, then F up to 16 characters: 04, 1234
		// and ten F; the 98765 below gives 05, 98765 and nine F.
		assertEquals("041234FFFFFFFFFF", pin.get(Parameter.PINBlock));
		keypad.promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode.ENGLISH, "ISO0", "1", "0010", false, 30, rp750x.app);
		landi.pressKeys("98765");
		assertEquals("0598765FFFFFFFFF", rp750x.app.ok().get(Parameter.PINBlock));
		// Enter without digits: the cardholder bypasses the PIN
		keypad.promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "ISO0", "1", "0010", "", false, 30, rp750x.app);
		// An empty entry, Enter alone, so the answer is an error and is read with response().
		landi.pressKeys("");
		assertEquals(ErrorCode.PIN_BY_PASS, rp750x.app.response().get(Parameter.ErrorCode));

		keypad.collectKeyedCardData(rp750x.app);
		landi.pressKeys("4761739001010010=2512");
		// The keyed entry splits at '=' into the PAN and the expiry date 2512.
		Map<Parameter, Object> keyed = rp750x.app.ok();
		assertEquals("4761739001010010", keyed.get(Parameter.PAN));
		assertEquals("2512", keyed.get(Parameter.ApplicationExpirationDate));
		// The keyed card's KSN ends one past the PIN's 00000.
		assertEquals("FFFF9876543210E00001", keyed.get(Parameter.KSN));

		keypad.collectZipCode(rp750x.app);
		landi.pressKeys("94107");
		assertEquals("94107", rp750x.app.ok().get(Parameter.ZipCode));
		keypad.collectTipAmount(rp750x.app);
		landi.pressKeys("250");
		assertEquals("250", rp750x.app.ok().get(Parameter.TipAmount));
		keypad.captureKeyPress(5, rp750x.app);
		landi.pressKeys("7");
		assertEquals("7", rp750x.app.ok().get(Parameter.KeyPressed));
		rp750x.configuration.getDisplayControl().showMenuOptions("Receipt", List.of("Yes", "No"), DisplayTextCharset.ASCII, rp750x.app);
		landi.pressKeys("1");
		// The key "1" comes back as the integer 1, not as a string.
		assertEquals(1, rp750x.app.ok().get(Parameter.CustomMenuSelectionResponse));
	}

	@Test
	public void anEntryCancelledAtTheKeypadEndsWithItsAbortedCode() throws Exception {
		// answered on the adapter's thread: the caller gets each map as it is handed over
		RoamReaderUnifiedAPI.setPostResponseOnUIThread(false);
		// The flag is reset in finally, so a failing assertion does not leave later tests without
		// posting on the UI thread.
		try {
			rp750x.configuration.getKeypadControl().collectTipAmount(rp750x.app);
			rp750x.reader.landi.pressCancel();
			// Pressing cancel while a tip is collected gives TipEntryAborted, the abort code for
			// this entry.
			assertError(Command.CollectTipAmount, ErrorCode.TipEntryAborted);
		} finally {
			RoamReaderUnifiedAPI.setPostResponseOnUIThread(true);
		}
	}

	@Test
	public void invalidArgumentsAreAnsweredWithoutSending() throws Exception {
		ConfigurationManager configuration = rp750x.configuration;
		// A level of 101 is refused, and the settings check below shows that nothing reached the
		// reader.
		configuration.getDisplayControl().setBacklightControl(true, (byte) 101, rp750x.app);
		assertError(Command.SetBacklightControl, ErrorCode.InvalidParameters);
		assertFalse(rp750x.reader.landi.settings.containsKey(Command.SetBacklightControl));
		// sent, the prompt would wait for the cardholder's PIN
		configuration.getKeypadControl().promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "ISO0", "", "0010", "", false, 30, rp750x.app);
		// With the third argument empty the prompt is refused, and the reader never starts
		// waiting.
		assertError(Command.KeyPadControl, ErrorCode.InvalidParameters);
		assertFalse(rp750x.reader.isWaiting());
	}

	@Test
	public void theRp450cHasNoDisplayOrKeypad() throws Exception {
		// This manager is never initialized here; its answers reach the rule's Harness app, which
		// is why assertError can read them.
		ConfigurationManager rp450c = RP450cDeviceManager.getInstance().getConfigurationManager();
		rp450c.getDisplayControl().writeText(1, 1, DisplayTextCharset.ASCII, "Hello", rp750x.app);
		assertError(Command.DisplayText, ErrorCode.NOT_SUPPORTED_BY_READER);
		rp450c.getKeypadControl().collectZipCode(rp750x.app);
		assertError(Command.CollectZipCode, ErrorCode.NOT_SUPPORTED_BY_READER);
	}
}
