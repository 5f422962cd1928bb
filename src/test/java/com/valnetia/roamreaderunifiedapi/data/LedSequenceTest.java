/*
 * Turns the frames that LedSequence.getLedSequences decodes from a reader's byte pattern into
 * short text and compares it with the expected frames.
 */
package com.valnetia.roamreaderunifiedapi.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LedSequenceTest {

    /** red, yellow, orange, blue of each frame */
    private static String frames(List<LedSequence> sequences) {
        StringBuilder text = new StringBuilder();
        for (LedSequence led : sequences) {
            // Each frame becomes four characters, a letter for an LED that is on and a dash for
            // one that is off.
            text.append(led.isRedOn() ? 'R' : '-').append(led.isYellowOn() ? 'Y' : '-')
                    .append(led.isOrangeOn() ? 'O' : '-').append(led.isBlueOn() ? 'B' : '-').append(' ');
        }
        return text.toString().trim();
    }

    /**
     * In the first pattern blue is 2 (blink), orange 1 (off), yellow 0 (on) and red 4, which is 1
     * modulo 3 and so off; a length of 2 gives four frames, with blue alternating.
     */
    @Test
    public void decodesAReadersPattern() {
        // modes of blue, orange, yellow, red (modulo 3: 0 on, 1 off, 2 blink), then the length
        assertEquals("-Y-B -Y-- -Y-B -Y--",
                frames(LedSequence.getLedSequences(new byte[] {0, 0, 2, 1, 0, 4, 0, 2})));
        // all off shows all on
        assertEquals("RYOB RYOB", frames(LedSequence.getLedSequences(new byte[] {0, 0, 1, 1, 1, 1, 0, 1})));
    }
}
