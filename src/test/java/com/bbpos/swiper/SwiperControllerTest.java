/*
 * Runs SwiperController under Robolectric against a StandInSwiper that carries fixed card data,
 * KSN and firmware text, and also drives SwiperPacketParser and SignalDecoder directly. A proxy
 * listener records every callback in events, and await pumps the main looper until the wanted
 * callback arrives. Each test starts an operation on the controller and then checks the callback's
 * argument. connect must run first in each controller test, and tearDown deletes the controller it
 * made.
 */
package com.bbpos.swiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInSwiper;

@RunWith(RobolectricTestRunner.class)
public class SwiperControllerTest {
    private static final String KSN = "FFFF9876543210E00001";
    private static final String ENC = "00112233445566778899aabbccddeeff0123456789abcdef0011223344556677fedcba9876543210";

    // callback name -> its argument ("" for none); callbacks run on the main looper, that is here
    private final Map<String, Object> events = new HashMap<>();
    /**
     * The proxy serves any method of the listener interface. Each callback stores its first
     * argument, or "" when it takes none, under its method name, and a later call with the same
     * name overwrites the earlier value.
     */
    private final SwiperController.SwiperStateChangedListener listener = (SwiperController.SwiperStateChangedListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {SwiperController.SwiperStateChangedListener.class},
            (proxy, method, args) -> events.put(method.getName(), args == null ? "" : args[0]));
    private StandInSwiper swiper;
    private SwiperController controller;

    private void connect(int formatId) {
        swiper = new StandInSwiper(formatId, "4761739001010010", "SMITH/JOHN", "2512", KSN, ENC, "1.2.3");
        swiper.attach();
        swiper.plug();
        controller = SwiperController.createInstance(RuntimeEnvironment.getApplication(), listener);
        controller.setChargeUpTime(0.1);
        controller.setKsnChargeUpTime(0.1);
    }

    /**
     * Idles the main looper every 10 ms, for at most 15 seconds, so posted callbacks run on this
     * thread; a failure lists the callbacks seen so far. events is never cleared within a test, so
     * a callback that already arrived satisfies await at once.
     */
    private Object await(String event) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !events.containsKey(event) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(event + " in " + events.keySet(), events.containsKey(event));
        return events.get(event);
    }

    /**
     * The swipe is made only after onWaitingForCardSwipe, and swipe() must report true before the
     * result callback is awaited.
     */
    private Object swipe(String event) throws InterruptedException {
        controller.startSwiper();
        await("onWaitingForCardSwipe");
        assertTrue(swiper.swipe());
        return await(event);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.deleteSwiper();
        }
    }

    @Test
    public void startSwiperDecodesTheSwipedCard() throws Exception {
        connect(7);
        Map<?, ?> card = (Map<?, ?>) swipe("onDecodeCompleted");
        // Awaited after onDecodeCompleted; because events keeps every callback, the order in which
        // the two arrive does not matter.
        await("onCardSwipeDetected");
        // The expected mask keeps the first and last four digits of the card number and replaces
        // the eight between with X.
        assertEquals("4761XXXXXXXX0010", card.get("maskedPAN"));
        assertEquals("2512", card.get("expiryDate"));
        assertEquals("SMITH/JOHN", card.get("cardholderName"));
        assertEquals(KSN, card.get("ksn"));
        assertEquals(ENC, card.get("encTrack"));
        assertEquals(SwiperController.SwiperControllerState.STATE_IDLE, controller.getSwiperControllerState());
    }

    @Test
    public void readsKsnAndFirmwareVersion() throws Exception {
        connect(7);
        controller.getSwiperKsn();
        assertEquals(KSN, await("onGetKsnCompleted"));
        assertEquals("1.2.3", controller.getSwiperFirmwareVersion());
    }

    @Test
    public void presencePlugUnplugAndSwipeTimeout() throws Exception {
        connect(7);
        controller.isSwiperHere();
        assertEquals(true, await("onSwiperHere"));
        // Device-change detection is switched on before the unplug. With the swiper gone,
        // startSwiper is expected to answer onNoDeviceDetected.
        controller.setDetectDeviceChange(true);
        swiper.unplug();
        await("onDeviceUnplugged");
        assertFalse(controller.isDevicePresent());
        controller.startSwiper();
        await("onNoDeviceDetected");

        swiper.plug();
        await("onDevicePlugged");
        controller.setSwipeTimeout(0.2);
        controller.startSwiper();
        await("onTimeout");
    }

    @Test
    public void deviceSettings() throws Exception {
        connect(7);
        String defaults = new String(getClass().getResourceAsStream("/com/bbpos/swiper/z.cfg").readAllBytes()).replace("\n", "");
        controller.setDeviceSettings(defaults);
        // A null argument must pass without an exception, while the settings cut to their first 56
        // characters must throw IllegalArgumentException with the message Settings is null.
        controller.setDeviceSettings(null);
        try {
            controller.setDeviceSettings(defaults.substring(0, 56));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Settings is null", e.getMessage());
        }
    }

    @Test
    public void packEncTrackData() {
        // With format 1 the data is expected back unchanged and the third argument absent. With
        // format 7 the third argument follows the id and the hex data comes back in another form.
        assertEquals("$01$ABC", SwiperController.packEncTrackData("1", "ABC", "x"));
        assertEquals("$07S$Cgs=", SwiperController.packEncTrackData("7", "0A0B", "S"));
    }

    @Test
    public void crcErrorGivesCrcResult() throws Exception {
        connect(7);
        swiper.badCrc = true;
        assertEquals(SwiperController.DecodeResult.DECODE_CRC_ERROR, swipe("onDecodeError"));
    }

    @Test
    public void unknownFormatGivesCommError() throws Exception {
        connect(99);
        assertEquals(SwiperController.DecodeResult.DECODE_COMM_ERROR, swipe("onDecodeError"));
    }

    @Test
    public void patternFiveExpiryIsFourDigits() {
        // Only the format byte 12, the pattern byte 5 and the two expiry bytes are set; the bytes
        // 0x25 and 0x12 must come out as the digits 2512.
        byte[] packet = new byte[82];
        packet[0] = 12;
        packet[1] = 5;
        packet[2] = 0x25;
        packet[3] = 0x12;
        HashMap<String, String> card = new HashMap<>();
        SwiperPacketParser.fillFields(packet, card);
        assertEquals("2512", card.get("expiryDate"));
    }

    @Test
    public void oneByteFormat12PacketIsCommError() {
        byte[] decoded = SwiperPacketParser.decodePacket(new byte[] {12});
        assertEquals(SwiperController.DecodeResult.DECODE_COMM_ERROR, SwiperPacketParser.toDecodeResult(decoded));
    }

    @Test
    public void signalDecoderTakesTheGivenSampleRate() {
        byte[] packet = {(byte) 242, 0x12, 0x34, 0x56, 0x78};
        // The decoder and StandInSwiper.audio get the same 2000 and 16000 arguments. The audio is
        // padded with zero samples, or cut, to 20000, and the test passes on the first packet
        // decoded, which must equal the one encoded.
        SignalDecoder decoder = new SignalDecoder(SignalDecoder.SilenceMode.SILENCE, 2000, 16000, SignalDecoder.GainMode.NORMAL, null, 0);
        for (short sample : Arrays.copyOf(StandInSwiper.audio(packet, 2000, 16000), 20000)) {
            if (decoder.processSample(sample)) {
                assertArrayEquals(packet, decoder.getPacket());
                return;
            }
        }
        fail("no packet");
    }
}
