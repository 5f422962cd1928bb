/*
 * Checks how the Landi audio-jack device managers connect, detect the reader type, disconnect and
 * turn the reader on, with a StandInReader behind an AudioJackPump. The Harness app receives the
 * callbacks, and tests read them back with next() and response(). setUp forgets the singletons and
 * attaches the pump, and tearDown releases whatever manager a test left in the field.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.PaymentInterface;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.AudioJackPump;
import standin.LandiCommands;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class AudioJackReadersTest {
	private final Harness app = new Harness();
	private Context context;
	private final StandInReader reader = new StandInReader();
	private AudioJackPump pump;
	private DeviceManager manager;

	@Before
	public void setUp() throws Exception {
		Harness.forgetSingletons();
		context = RuntimeEnvironment.getApplication();
		pump = new AudioJackPump(reader).attach();
	}

	@After
	public void tearDown() throws Exception {
		// The field is null when a test released its manager itself or never stored one, so no
		// manager is released twice.
		if (manager != null)
			app.release(manager);
		pump.detach();
	}

	@Test
	public void rp350xConnectsWhenPluggedInAndDisconnectsOnRelease() throws Exception {
		manager = RP350XDeviceManager.getInstance();
		manager.initialize(context, app);
		// Here the plug-in after initialize triggers the connection; the next test covers the
		// opposite order.
		pump.plug(context, true);
		assertEquals("connected", app.next());
		assertTrue(manager.isReady());

		manager.release();
		// Cleared so that tearDown does not release the manager a second time.
		manager = null;
		assertEquals("disconnected", app.next());
	}

	@Test
	public void rp350xPluggedInBeforeInitializeIsDetected() throws Exception {
		// This is the type the reader reports, and getDeviceManager must pick RP350x out of the
		// two types it is offered.
		reader.landi.hardwareType = "RP350x";
		pump.plug(context, true);
		manager = RoamReaderUnifiedAPI.getDeviceManager(Arrays.asList(DeviceType.RP100x, DeviceType.RP350x));
		manager.initialize(context, app);
		// A longer wait is passed because the connection comes from detecting a reader that was
		// plugged in before initialize.
		assertEquals("connected", app.next(15));
		assertEquals(DeviceType.RP350x, manager.getType());

		// the card in the slot stays: the removal asked for is from the field
		reader.landi.insertCard(new LandiCommands.Card());
		// The card sits in the slot, yet a removal from the field (PICC) succeeds.
		manager.getTransactionManager().waitForCardRemoval(1, PaymentInterface.PICC, app);
		assertEquals(ResponseCode.Success, app.response().get(Parameter.ResponseCode));
	}

	@Test
	public void onlyTheRp450cIsTurnedOnThroughTheAudioJack() throws Exception {
		pump.plug(context, true);
		RP350XDeviceManager.getInstance().turnOnDeviceViaAudioJack(context, app);
		// The RP350X manager is not stored, since it was never initialized and needs no release.
		assertEquals("not supported", app.next());

		// Stored so that tearDown releases the RP450c manager.
		manager = RP450cDeviceManager.getInstance();
		manager.turnOnDeviceViaAudioJack(context, app);
		assertEquals("turned on", app.next());
	}
}
