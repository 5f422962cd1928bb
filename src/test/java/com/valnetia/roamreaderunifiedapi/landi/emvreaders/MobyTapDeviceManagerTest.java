/*
 * Each test resets the singletons and gets a fresh MobyTapDeviceManager, initialized with a
 * StandInAdapter wrapping the reader. It waits for "connected" before running, and tearDown
 * releases the manager through the harness. The tests write text, show a menu, clear the display
 * and set the backlight, then check the reader's landi state.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import standin.StandInAdapter;
import standin.StandInReader;

/** J8 a MobyTap over the adapter the app hands in, J25 its display. */
@RunWith(RobolectricTestRunner.class)
public class MobyTapDeviceManagerTest {
	private final Harness app = new Harness();
	private final StandInReader reader = new StandInReader();
	private MobyTapDeviceManager manager;

	@Before
	public void setUp() throws Exception {
		// The reset comes first so that getInstance returns a new manager bound to this test's
		// context and harness.
		Harness.forgetSingletons();
		manager = (MobyTapDeviceManager) MobyTapDeviceManager.getInstance();
		// This initialize overload takes the adapter from the caller, and all commands go through
		// it.
		manager.initialize(RuntimeEnvironment.getApplication(), app, new StandInAdapter(reader));
		assertEquals("connected", app.next());
	}

	@After
	public void tearDown() throws Exception {
		app.release(manager);
	}

	@Test
	public void connectsAndAnswersThroughTheAdapterTheAppHandsIn() throws Exception {
		manager.getDisplayControl().writeText(1, 1, DisplayTextCharset.ASCII, "Tap card", app);
		app.ok();
		assertEquals("Tap card", reader.landi.display);

		// release() with no handler still reaches the harness as a "disconnected" status event.
		manager.release();
		assertEquals("disconnected", app.next());
	}

	@Test
	public void displayShowsAMenuClearsAndSetsItsBacklight() throws Exception {
		DisplayControl display = manager.getConfigurationManager().getDisplayControl();
		display.showMenuOptions("Pay with", List.of("Card", "Points"), DisplayTextCharset.ASCII, app);
		// The key press is queued after the menu is sent. "2" picks the second option, "Points",
		// and the response carries it as the integer 2.
		reader.landi.pressKeys("2");
		assertEquals(2, app.ok().get(Parameter.CustomMenuSelectionResponse));
		assertEquals("Pay with", reader.landi.display);
		display.clearDisplay(app);
		app.ok();
		// After clearDisplay the reader's text is "", not null.
		assertEquals("", reader.landi.display);
		// The level is cast because the method takes a byte. The reader keeps the encoded setting
		// as the string checked below.
		display.setBacklightControl(true, (byte) 80, app);
		app.ok();
		assertEquals("0150", reader.landi.settings.get(Command.SetBacklightControl));
	}
}
