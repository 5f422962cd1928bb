/*
 * Turns a byte response that describes LED modes into a list of frames, each holding an on/off
 * flag for four colors. Bytes from offset 2 onward set one mode per color. A two-byte count at
 * offset 6 sets how many on/off pairs are produced. Blinking colors are lit on even frames only.
 */
package com.valnetia.roamreaderunifiedapi.data;

import android.util.Log;

import androidx.annotation.NonNull;

import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LedSequence {

    public static LedSequence ALL_ON = new LedSequence(true, true, true, true);
    public final static LedSequence ALL_OFF = new LedSequence(false, false, false, false);
    private static final String TAG = "LedSequence";

    private final Boolean blueOn;
    private final Boolean yellowOn;
    private final Boolean orangeOn;
    private final Boolean redOn;

    /**
     * The parameters come in the order red, yellow, orange, blue, which is not the order the
     * fields are declared in. Callers must pass them in this order.
     */
    public LedSequence(Boolean redOn, Boolean yellowOn, Boolean orangeOn, Boolean blueOn) {
        this.blueOn = blueOn;
        this.yellowOn = yellowOn;
        this.orangeOn = orangeOn;
        this.redOn = redOn;
    }

    public Boolean isBlueOn() {
        return blueOn;
    }

    public Boolean isYellowOn() {
        return yellowOn;
    }

    public Boolean isOrangeOn() {
        return orangeOn;
    }

    public Boolean isRedOn() {
        return redOn;
    }

    private enum LedMode {
        AlwaysOn, AlwaysOff, Blink, Unknown;

        /**
         * Any value outside 0 to 2 gives Unknown, and later code treats Unknown as off.
         */
        public static LedMode fromValue(int value) {
            if (value == 0) return AlwaysOn;
            if (value == 1) return AlwaysOff;
            if (value == 2) return Blink;
            return Unknown;
        }
    }

    private enum LedColor {
        Blue, Orange, Yellow, Red, Unknown;

        public static LedColor fromValue(int value) {
            if (value == 0) return Blue;
            if (value == 1) return Orange;
            if (value == 2) return Yellow;
            if (value == 3) return Red;
            return Unknown;
        }
    }

    /**
     * The input must have at least 8 bytes, or the copy of the length bytes throws. The map is
     * keyed by color, so an index that maps to Unknown overwrites the previous Unknown entry.
     */
    public static ArrayList<LedSequence> getLedSequences(byte[] bytesReturned) {
        int idx;
        Map<LedColor, LedMode> modes = new HashMap<>();
        ArrayList<LedSequence> sequences = new ArrayList<>();
        Log.d(TAG, "Bytes returned + " + ByteUtils.byteArray2HexString(bytesReturned));

        // Skip the first 2 and the last 2 bytes; the bytes in between hold the LED mode for each color.
        // This follows the structure of the LedColor enum, where Blue = idx 2 to Red = idx 5.
        for (idx = 2; idx < bytesReturned.length - 2; idx++) {
            // Reduce each byte modulo 3 to get the LedMode value.
            int led_mode = bytesReturned[idx] % 3;
            // Index 2 is blue, 3 is orange, 4 is yellow and 5 is red. A negative byte keeps its
            // sign under %, so -1 becomes -1 and maps to Unknown.
            modes.put(LedColor.fromValue(idx - 2), LedMode.fromValue(led_mode));
        }

        // If none of the modes is on or blinking, set all the lights to on.
        if (!(modes.containsValue(LedMode.AlwaysOn) || modes.containsValue(LedMode.Blink))) {
            Log.d(TAG, "All LEDs are off, setting to on");
            for (Map.Entry<LedColor, LedMode> entry : modes.entrySet()) {
                modes.put(entry.getKey(), LedMode.AlwaysOn);
            }
        }
        Log.d(TAG, "Led state map " + "\n" + modes);

        // The 2 bytes at offset 6 are the length.
        byte[] lengthBytes = new byte[2];
        // The count is decoded from bytes 6 and 7 by HexUtils.byteArrayToInt.
        System.arraycopy(bytesReturned, 6, lengthBytes, 0, 2);
        int length = HexUtils.byteArrayToInt(lengthBytes);
        Log.d(TAG, "Led sequence duration::" + length);

        // if length is 2 then the sequence to be read is 4 (2 on, 2 off), 10 (5 on, 5 off), etc.
        for (idx = 0; idx < length * 2; idx++) {
            // For example, with blue in Blink, orange in AlwaysOn and the others off, and a count
            // of 2, the frames are: blue+orange, orange, blue+orange, orange. A color missing from
            // the map reads as null and is off.
            boolean blue = modes.get(LedColor.Blue) == LedMode.AlwaysOn || ((modes.get(LedColor.Blue) == LedMode.Blink) && (idx % 2 == 0));
            boolean orange = modes.get(LedColor.Orange) == LedMode.AlwaysOn || ((modes.get(LedColor.Orange) == LedMode.Blink) && (idx % 2 == 0));
            boolean yellow = modes.get(LedColor.Yellow) == LedMode.AlwaysOn || ((modes.get(LedColor.Yellow) == LedMode.Blink) && (idx % 2 == 0));
            boolean red = modes.get(LedColor.Red) == LedMode.AlwaysOn || ((modes.get(LedColor.Red) == LedMode.Blink) && (idx % 2 == 0));

            LedSequence seq = new LedSequence(red, yellow, orange, blue);
            sequences.add(seq);
            Log.d(TAG, seq.toString());
        }
        return sequences;
    }

    @NonNull
    @Override
    public String toString() {
        return "{" +
                " blueOn=" + blueOn +
                ", yellowOn=" + yellowOn +
                ", orangeOn=" + orangeOn +
                ", redOn=" + redOn +
                '}';
    }
}
