/*
 * Drives a G4x swipe reader through StandInSwiper, which is attached before the manager is made
 * and plugged in to start the connection. The first test follows one session: connect, a swipe
 * whose card data is checked field by field, KSN and version reads, an unsupported battery
 * request, then release and disconnect. The second test stops a pending swipe and expects the
 * cancel error on the swipe command. Harness.next is given 15 where the event comes from the
 * swiper.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.StandInSwiper;

/** J28 on the G4x; the G2x, RP100x and RP170c are the same class with another type. */
@RunWith(RobolectricTestRunner.class)
public class MagStripeReadersTest {
	/**
	 * The KSN and encrypted track the swiper reports; both are expected back unchanged in the
	 * answers.
	 */
	private static final String KSN = "FFFF9876543210E00001";
	private static final String ENC = "00112233445566778899aabbccddeeff0123456789abcdef0011223344556677fedcba9876543210";
	private final Harness app = new Harness();
	private final StandInSwiper swiper = new StandInSwiper(7, "4761739001010010", "SMITH/JOHN", "2512", KSN, ENC, "1.2.3");
	private DeviceManager manager;

	@Before
	public void setUp() throws Exception {
		Harness.forgetSingletons();
		// The swiper is attached before getDeviceManager. Plugging and initialize may come in
		// either order: the first test initializes first, the second plugs first.
		swiper.attach();
		manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G4x);
	}

	@After
	public void tearDown() {
		// The first test also calls release at its end, so release runs twice there.
		manager.release();
	}

	@Test
	public void connectsOnPlugSwipesReadsKsnAndVersionAndDisconnectsOnRelease() throws Exception {
		manager.initialize(RuntimeEnvironment.getApplication(), app);
		swiper.plug();
		assertEquals("connected", app.next(15));
		assertTrue(manager.isReady());

		manager.getTransactionManager().waitForMagneticCardSwipe(app);
		assertEquals(ProgressMessage.WaitingforCardSwipe, app.next(15));
		assertTrue(swiper.swipe());
		Map<Parameter, Object> card = app.response();
		assertEquals(CardType.MagneticStripe, card.get(Parameter.CardType));
		// The PAN comes back masked: the first four and last four digits of 4761739001010010 stay,
		// and the eight between become X.
		assertEquals("4761XXXXXXXX0010", card.get(Parameter.PAN));
		assertEquals("2512", card.get(Parameter.ApplicationExpirationDate));
		assertEquals("SMITH/JOHN", card.get(Parameter.CardholderName));
		assertEquals(ENC, card.get(Parameter.EncryptedTrack));

		manager.getConfigurationManager().retrieveKSN(app);
		// The KSN arrives through next rather than response, as a map that is cast and read
		// directly.
		assertEquals(KSN, ((Map<?, ?>) app.next(15)).get(Parameter.KSN));
		manager.getConfigurationManager().readVersion(app);
		assertEquals("1.2.3", app.response().get(Parameter.RawResponse));
		// the swiper's late message after the version
		shadowOf(Looper.getMainLooper()).idle();

		manager.getBatteryStatus(app);
		Map<Parameter, Object> battery = app.response();
		// The G4x gives no battery reading, so the request fails with NOT_SUPPORTED_BY_READER.
		assertEquals(ResponseCode.Error, battery.get(Parameter.ResponseCode));
		assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER, battery.get(Parameter.ErrorCode));

		manager.release();
		assertEquals("disconnected", app.next());
	}

	@Test
	public void stoppingTheSwipeAnswersCancelled() throws Exception {
		swiper.plug();
		manager.initialize(RuntimeEnvironment.getApplication(), app);
		assertEquals("connected", app.next(15));
		manager.getTransactionManager().waitForMagneticCardSwipe(app);
		assertEquals(ProgressMessage.WaitingforCardSwipe, app.next(15));
		// The stop call takes no listener. The cancellation comes back as the answer to the
		// pending waitForMagneticCardSwipe.
		manager.getTransactionManager().stopWaitingForMagneticCardSwipe();
		Map<Parameter, Object> response = app.response();
		assertEquals(Command.WaitForMagneticCardSwipe, response.get(Parameter.Command));
		assertEquals(ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand, response.get(Parameter.ErrorCode));
	}
}
