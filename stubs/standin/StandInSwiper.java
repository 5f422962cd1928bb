// Stands in for an audio-jack magnetic-stripe swiper: hears the phone's tones, answers with packet audio.
package standin;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The swiper on the far side of the headset jack. It hears what the phone plays (8-bit stereo FSK
 * frames: four 1 bits, then a command byte and an argument byte, each with a 0 start bit, LSB first
 * and a 1 stop bit; a 1 bit is a 20-sample sine cycle, a 0 bit a 40-sample one) and answers on the
 * microphone line at 44100 Hz, 2000 bit/s in Manchester code: 128 zero bits of preamble, a 1 bit for
 * sync, the packet MSB first (its last byte a CRC-8, polynomial 0x07), then one byte of zero bits.
 * A KSN tone ('K') is answered after the tone with format 242 (KSN, firmware version). While a swipe
 * tone ('S') plays, swipe() sends the card: formats 7, 18 and 22 (10 and 21 with a six-digit class
 * code; other IDs as 7), PAN length, first and last digits, expiry YYMM, the name up to '^' in
 * the 26-byte partial track, KSN, encrypted track. A stop tone ('P') ends the swipe. Reads of the line take as long as the
 * samples they return.
 */
public class StandInSwiper implements ShadowAudioTrack.OnAudioDataWrittenListener,
        ShadowAudioRecord.AudioRecordSourceProvider, ShadowAudioRecord.AudioRecordSource {
    private static final int RATE = 44100;
    private static final int GAP = RATE / 100;
    private static final short LEVEL = 12000;

    private final int formatId;
    private final String pan;
    private final String name;
    private final String expiry;
    private final String ksn;
    private final String encTrack;
    private final String firmwareVersion;
    /** When set, the packets carry a wrong CRC-8. */
    public volatile boolean badCrc;

    private boolean plugged;
    private AudioTrack swipeTrack;
    private short[] line = new short[0];
    private int linePos;
    private AudioRecord record;
    private long recordStart;
    private long delivered;

    private AudioTrack heardTrack;
    private int prev = 128;
    private int cycle;
    private int ones;
    private int bitIndex = -1;
    private int word;

    /** ksn: 20 hex digits; expiry: YYMM; encTrack: hex; firmwareVersion: "major.minor.patch". */
    public StandInSwiper(int formatId, String pan, String name, String expiry, String ksn, String encTrack,
            String firmwareVersion) {
        this.formatId = formatId;
        this.pan = pan;
        this.name = name;
        this.expiry = expiry;
        this.ksn = ksn;
        this.encTrack = encTrack;
        this.firmwareVersion = firmwareVersion;
    }

    public void attach() {
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSourceProvider(this);
    }

    /** Sends the sticky headset broadcast of a plugged headset with microphone. */
    public void plug() {
        setPlugged(true);
    }

    public void unplug() {
        setPlugged(false);
    }

    /** Swipes the card; false when no swipe tone is playing to the swiper. */
    public synchronized boolean swipe() {
        if (!plugged || swipeTrack == null || swipeTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return false;
        }
        byte[] enc = hex(encTrack);
        int o = (formatId == 10 || formatId == 21) ? 1 : 0;
        byte[] p = new byte[45 + o + enc.length];
        p[0] = (byte) formatId;
        p[1] = (byte) pan.length();
        put(p, 2, hex(pan.substring(0, 4 + 2 * o)));
        put(p, 4 + o, hex(pan.substring(pan.length() - 4)));
        put(p, 6 + o, hex(expiry));
        put(p, 8 + o, (name + "^").getBytes());
        put(p, 34 + o, hex(ksn));
        put(p, 44 + o, enc);
        send(0, p);
        return true;
    }

    private void setPlugged(boolean plugged) {
        synchronized (this) {
            this.plugged = plugged;
            line = new short[0];
            swipeTrack = null;
        }
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", plugged ? 1 : 0);
        intent.putExtra("microphone", 1);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }

    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
        if (format.getEncoding() != AudioFormat.ENCODING_PCM_8BIT || format.getChannelCount() != 2) {
            return;
        }
        synchronized (this) {
            if (track != heardTrack) {
                heardTrack = track;
                prev = 128;
                cycle = 0;
                bitIndex = -1;
                ones = 0;
            }
            int command = -1;
            for (int i = 0; i < data.length; i += 2) {
                int heard = hear(data[i] & 0xFF);
                command = (heard < 0 ? command : heard);
            }
            heard(track, command, data.length / 2);
        }
        // a streaming track takes the time of what it plays
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            pause(data.length * 1000L / (2 * RATE));
        }
    }

    // One sample of the tone: each rising zero crossing closes a cycle, that is a bit. Returns the
    // command of a frame that ends here, else -1.
    private int hear(int sample) {
        cycle++;
        boolean rising = prev < 128 && sample >= 128;
        prev = sample;
        if (!rising) {
            return -1;
        }
        int bit = cycle < 30 ? 1 : (cycle < 60 ? 0 : -1);
        cycle = 0;
        if (bitIndex < 0) {
            if (bit == 0 && ones >= 2) {
                bitIndex = 0;
                word = 0;
            }
            ones = (bit == 1 ? ones + 1 : 0);
            return -1;
        }
        if (bit < 0 || (bitIndex == 8 && bit != 1) || (bitIndex == 9 && bit != 0)) {
            bitIndex = -1;
            ones = 0;
            return -1;
        }
        if (bitIndex < 8 || bitIndex >= 10) {
            word |= bit << (bitIndex < 8 ? bitIndex : bitIndex - 2);
        }
        if (++bitIndex == 18) {
            bitIndex = -1;
            ones = 0;
            return word & 0xFF;
        }
        return -1;
    }

    private void heard(AudioTrack track, int command, int toneSamples) {
        if (!plugged) {
            return;
        }
        if (command == 'K') {
            byte[] p = new byte[15];
            p[0] = (byte) 242;
            put(p, 1, hex(ksn));
            String[] v = firmwareVersion.split("\\.");
            for (int i = 0; i < 3; i++) {
                p[11 + i] = (byte) Integer.parseInt(v[i]);
            }
            send(toneSamples, p);
        } else if (command == 'S') {
            swipeTrack = track;
        } else if (command == 'P') {
            swipeTrack = null;
        }
    }

    // Puts the packet's audio on the line after the given silence, in place of what was left there.
    private void send(int silence, byte[] packet) {
        int last = packet.length - 1;
        int crc = 0;
        for (int i = 0; i < last; i++) {
            crc ^= packet[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = ((crc & 0x80) != 0) ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        packet[last] = (byte) (badCrc ? ~crc : crc);

        short[] audio = audio(packet, 2000, RATE);
        line = new short[silence + GAP + audio.length];
        System.arraycopy(audio, 0, line, silence + GAP, audio.length);
        linePos = 0;
    }

    /** The line audio of a packet (preamble, sync, the packet as given, a zero byte) at a bit rate and sample rate. */
    public static short[] audio(byte[] packet, int baud, int rate) {
        double halfBit = rate / (double) baud / 2;
        int bits = 128 + 1 + packet.length * 8 + 8;
        short[] audio = new short[(int) (bits * 2 * halfBit)];
        for (int n = 0; n < audio.length; n++) {
            int half = (int) (n / halfBit);
            int k = half / 2 - 129;
            int bit = (k == -1) ? 1 : (k < 0 || k >= packet.length * 8) ? 0 : (packet[k / 8] >> (7 - k % 8)) & 1;
            audio[n] = ((half % 2 == 0) == (bit == 0)) ? LEVEL : (short) -LEVEL;
        }
        return audio;
    }

    @Override
    public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
        if (audioRecord != record) {
            record = audioRecord;
            recordStart = System.nanoTime();
            delivered = 0;
        }
        return this;
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
        long due;
        synchronized (this) {
            for (int i = 0; i < size; i++) {
                buffer[offset + i] = (linePos < line.length) ? line[linePos++] : 0;
            }
            delivered += size;
            due = recordStart + delivered * 1000000000L / RATE;
        }
        pause((due - System.nanoTime()) / 1000000L);
        return size;
    }

    private static void pause(long millis) {
        try {
            if (millis > 0) {
                Thread.sleep(millis);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void put(byte[] to, int at, byte[] from) {
        System.arraycopy(from, 0, to, at, from.length);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
