/*
 * Sends each settings command to a connected RP450c. It checks the hex payload the reader's landi
 * model stored under that Command in its settings map, or counters such as beeps and resets. The
 * last block sets the phone's command timeout below the reader's own wait, and expects the phone
 * to report ReaderTimeout for the command the reader never answers.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ScreenIndex;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import standin.LandiCommands;

/** J17: the reader's settings, its beep, reset and turning off, and the phone's command timeout. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {
	@Rule
	public final ConnectedRp450c rp450c = new ConnectedRp450c();

	@Test
	public void theReaderTakesItsSettingsAndACommandTimesOutOnThePhone() throws Exception {
		ConfigurationManager configuration = rp450c.configuration;
		LandiCommands landi = rp450c.reader.landi;
		configuration.generateBeep(rp450c.app);
		rp450c.ok(Command.GenerateBeep);
		// beeps counts generateBeep calls on the reader, so one call gives 1.
		assertEquals(1, landi.beeps);
		configuration.configureBeep(true, false, true, rp450c.app);
		rp450c.ok(Command.ConfigureBeep);
		assertEquals("05", landi.settings.get(Command.ConfigureBeep));

		// 20 s for a card (4E20), English, French and German to choose from
		configuration.setUserInterfaceOptions(20, LanguageCode.ENGLISH, new LinkedHashSet<>(List.of(LanguageCode.FRENCH, LanguageCode.GERMAN)),
				true, (byte) 0, (byte) 1, rp450c.app);
		rp450c.ok(Command.ConfigureUserInterfaceOptions);
		// The 20 s given for a card also reaches the reader's waitMillis as 20000. The timeout
		// check at the end depends on that wait.
		assertEquals("4E20656E0001010266726465", landi.settings.get(Command.ConfigureUserInterfaceOptions));
		assertEquals(20000, landi.waitMillis);
		// the display's: messages for 15 s, Spanish, idle messages in Italian, two more lines of 16 characters
		configuration.setUserInterfaceOptions(15, LanguageCode.SPANISH, false, List.of(LanguageCode.ITALIAN), (byte) 2, (byte) 16, (byte) 1, (byte) 0, rp450c.app);
		rp450c.ok(Command.ConfigureUserInterfaceOptions);
		// This overload sets display options instead of the card wait. Its payload replaces the
		// earlier one under the same Command, and its 15 s shows as 000F.
		assertEquals("000F65730001697402100100", landi.settings.get(Command.ConfigureUserInterfaceOptions));
		configuration.changeSystemLanguage(LanguageCode.PORTUGUESE, rp450c.app);
		rp450c.ok(Command.ChangeSystemLanguage);
		assertEquals("7074", landi.settings.get(Command.ChangeSystemLanguage));

		configuration.setEnergySaverModeTime(600, rp450c.app);
		rp450c.ok(Command.EnergySaverModeTime);
		configuration.setShutDownModeTime(3600, rp450c.app);
		rp450c.ok(Command.ShutDownModeTime);
		// Seconds go as two-byte hex: 600 is 0x0258 and 3600 is 0x0E10.
		assertEquals("0258", landi.settings.get(Command.EnergySaverModeTime));
		assertEquals("0E10", landi.settings.get(Command.ShutDownModeTime));
		rp450c.manager.getTransactionManager().displayPredefinedScreen(ScreenIndex.Approved, LanguageCode.FRENCH, rp450c.app);
		rp450c.ok(Command.DisplayPredefinedScreens);
		// The predefined screen is sent through TransactionManager but is recorded like a setting,
		// under DisplayPredefinedScreens.
		assertEquals("056672", landi.settings.get(Command.DisplayPredefinedScreens));

		configuration.resetDevice(rp450c.app);
		rp450c.ok(Command.ResetDevice);
		assertEquals(1, landi.resets);
		configuration.turnOffDevice(rp450c.app);
		rp450c.ok(Command.TurnOffDevice);
		assertTrue(landi.turnedOff);

		// the reader waits 20 s for a swipe; the phone gives up after 1 s
		configuration.setCommandTimeout(1);
		rp450c.manager.getTransactionManager().waitForMagneticCardSwipe(rp450c.app);
		// The test uses response, not ok, because the answer is an error that carries the Command
		// it belongs to.
		Map<Parameter, Object> response = rp450c.app.response();
		assertEquals(Command.WaitForMagneticCardSwipe, response.get(Parameter.Command));
		assertEquals(ErrorCode.ReaderTimeout, response.get(Parameter.ErrorCode));
	}
}
