/*
 * Every tone is built by createTone from a command byte and an argument byte; the factories only
 * choose the command, argument, duration, silence and gain. Only the format-id tone carries a
 * non-zero argument.
 */
package com.bbpos.swiper;

import java.util.Arrays;

/**
 * Builds the tones that AudioSwipeReader plays to the swiper, as 8-bit unsigned stereo PCM at
 * 44100 Hz. A tone repeats one frame of FSK bits, one sine cycle a bit (20 samples for 1, 40 for
 * 0): four 1 bits, then the command byte and its argument byte, each sent as a 0 start bit, eight
 * bits LSB first and a 1 stop bit. The swiper tells the tones apart by the command byte.
 */
final class FskEncoder extends SwiperCommand {
    enum ToneType {
        SWIPE,
        STOP_FSK
    }

    private static final int SAMPLE_RATE = 44100;
    private static final int ONE_CYCLE = 20;
    private static final int ZERO_CYCLE = 40;

    private static final int COMMAND_SWIPE = 'S';
    private static final int COMMAND_KSN = 'K';
    private static final int COMMAND_STOP = 'P';
    private static final int COMMAND_FORMAT_ID = 'F';

    static byte[] createSwipeTone(boolean autoGain) {
        return createTone(COMMAND_SWIPE, 0, 0, 0, autoGain);
    }

    static byte[] createStopTone() {
        return createTone(COMMAND_STOP, 0, 0, 0, false);
    }

    /**
     * The KSN tone also asks for the firmware version and battery voltage, which come in the same
     * answer.
     */
    static byte[] createKsnTone(double toneSeconds, double silenceSeconds, boolean autoGain) {
        return createTone(COMMAND_KSN, 0, toneSeconds, silenceSeconds, autoGain);
    }

    static byte[] createFormatIdTone(int formatId, double toneSeconds) {
        return createTone(COMMAND_FORMAT_ID, formatId, toneSeconds, 0, false);
    }

    /**
     * Repeats the frame for at least toneSeconds (once at the least), then adds silenceSeconds of
     * silence. With autoGain the swiper sets its own input gain, so the tone plays at half level.
     */
    private static byte[] createTone(int command, int argument, double toneSeconds, double silenceSeconds, boolean autoGain) {
        // Frame layout: 0 to 3 are the 1 bits, 4 is the command's start bit (left 0 by the new
        // array), 5 to 12 the command, 13 its stop bit, 14 the argument's start bit, 15 to 22 the
        // argument and 23 its stop bit.
        int[] bits = new int[24];
        Arrays.fill(bits, 0, 4, 1);
        for (int i = 0; i < 8; i++) {
            bits[5 + i] = (command >> i) & 1;
            bits[15 + i] = (argument >> i) & 1;
        }
        bits[13] = 1;
        bits[23] = 1;

        // For 'S' with argument 0, the frame has ten 1 bits and fourteen 0 bits: 10 × 20 + 14 × 40
        // = 760 samples.
        int frameSamples = 0;
        for (int bit : bits) {
            frameSamples += (bit == 1 ? ONE_CYCLE : ZERO_CYCLE);
        }
        // With toneSeconds 0 (swipe, stop) the ceiling is 0 and max raises it to one frame; a 0.5
        // s KSN tone needs 22050 / 760 = 29.01, rounded up to 30 frames.
        int frames = Math.max(1, (int) Math.ceil(toneSeconds * SAMPLE_RATE / frameSamples));
        int silenceSamples = (int) (silenceSeconds * SAMPLE_RATE);
        // Two bytes per sample, one for each stereo channel; filling with 0x80, the midpoint of
        // unsigned 8-bit PCM, makes the trailing silence silent.
        byte[] tone = new byte[(frames * frameSamples + silenceSamples) * 2];
        Arrays.fill(tone, (byte) 0x80);

        // At 127 the wave spans 1 to 255 around 128; the byte cast keeps the low 8 bits, so 255 is
        // stored as -1 yet read as 255 by an unsigned player.
        double amplitude = (autoGain ? 63.0 : 127.0);
        int pos = 0;
        for (int f = 0; f < frames; f++) {
            for (int bit : bits) {
                int cycle = (bit == 1 ? ONE_CYCLE : ZERO_CYCLE);
                for (int i = 0; i < cycle; i++) {
                    // One sine period over the bit's cycle, starting at the midpoint and rising; i
                    // runs from 0 to cycle - 1, so the period does not repeat its first sample.
                    byte value = (byte) (128 + Math.round(amplitude * Math.sin(2 * Math.PI * i / cycle)));
                    tone[pos++] = value;
                    tone[pos++] = value;
                }
            }
        }
        return tone;
    }
}
