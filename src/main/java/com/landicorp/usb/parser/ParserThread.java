/*
 * Consumes the transfers queued by ReadThread and assembles frames byte by byte. It calls
 * onReceive for each whole frame and onError for each broken one. The frame buffer, dataLength and
 * sequence are touched only on this thread, and reset clears all three whenever a frame ends, good
 * or bad. In HID mode, parseReport first checks each report's count and sequence number and passes
 * only its count bytes to parse; in TLV mode every byte goes straight to parse.
 */
package com.landicorp.usb.parser;

import android.util.Log;

import com.landicorp.emv.comm.api.UsbManager_HID;
import com.landicorp.usb.driver.ReadThread;
import com.landicorp.usb.manager.UsbCallback;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Turns what the read thread reads into frames, on a thread of its own.
 * A frame is STX(0x02) VERSION(0x01) TYPE LEN(2, high first) DATA LRC ETX(0x03), LRC being the XOR
 * of VERSION to the last DATA byte. In TLV mode frames come as a plain byte stream. In HID mode
 * they come in reports: [sequence][count][count frame bytes][padding], the sequence counting from
 * 0 within each frame. Errors are the FRAME_ codes of UsbManager_HID.
 */
public class ParserThread extends Thread {
    public enum UsbMode {
        MODE_HID, MODE_TLV
    }

    public static final byte STX = 0x02;
    public static final byte VERSION = 0x01;
    public static final byte ETX = 0x03;
    /**
     * The largest data length accepted. A larger length field ends the frame with
     * FRAME_LENGTH_ERROR at its fifth byte.
     */
    public static final int MAX_DATA_LENGTH = 4096;

    private final UsbMode mode;
    private final UsbCallback callback;
    /**
     * The queue is unbounded, so addData never blocks the read thread.
     */
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private volatile boolean running = true;
    private ReadThread readThread = null;
    /**
     * The data length of the frame in progress, valid from the frame's fifth byte on.
     */
    private int dataLength = 0;
    /**
     * The sequence number the next report must carry; 0 when no frame is in progress.
     */
    private int sequence = 0;

    public ParserThread(UsbMode mode, UsbCallback callback) {
        super("landiUsbParserThread");
        this.mode = mode;
        this.callback = callback;
    }

    /**
     * The read thread that feeds this parser; cancel stops it too.
     */
    public void setReadThread(ReadThread readThread) {
        this.readThread = readThread;
    }

    /**
     * One transfer from the device.
     */
    public void addData(byte[] data) {
        queue.offer(data);
    }

    public void cancel() {
        running = false;
        // The interrupt wakes queue.take, so the loop ends even when nothing is queued.
        interrupt();
        if (readThread != null) {
            readThread.cancel();
        }
    }

    @Override
    public void run() {
        while (running) {
            byte[] data;
            try {
                data = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            if (mode == UsbMode.MODE_HID) {
                parseReport(data);
            } else {
                for (byte b : data) {
                    parse(b);
                }
            }
        }
    }

    private void parseReport(byte[] report) {
        // A report shorter than 2 bytes, or one whose count runs past its end, is refused whole.
        int count = report.length < 2 ? -1 : report[1] & 0xFF;
        if (count < 0 || count > report.length - 2) {
            Log.e("ParserThread", "report count error: " + count);
            callback.onError(UsbManager_HID.FRAME_DATA_LENGTH_ERROR);
            return;
        }
        int seq = report[0] & 0xFF;
        if (seq != sequence) {
            // a report missing within a frame; others out of turn are left out
            if (sequence > 0) {
                // Example: reports 0 and then 2 of one frame. Report 2 doesn't match the expected
                // 1, so the partial frame is dropped with FRAME_LOST_PACKAGE. Report 2 is not a
                // frame start, so it is left out, and so is each later report of that frame, since
                // sequence is now 0.
                error(UsbManager_HID.FRAME_LOST_PACKAGE);
            }
            if (seq != 0) {
                return;
            }
        }
        // Set before parsing, so that when this report ends the frame, reset puts sequence back to
        // 0 for the next frame's report 0.
        sequence = seq + 1;
        for (int i = 0; i < count; i++) {
            // After an error, the rest of the report is dropped rather than read as the start of a
            // new frame.
            if (!parse(report[2 + i])) {
                return;
            }
        }
    }

    /**
     * Takes one byte of a frame; false when it ended the frame in an error.
     */
    private boolean parse(byte b) {
        // pos is this byte's index in the frame. Example: in 02 01 11 00 01 AA BB 03 the second
        // length byte is pos 4, the LRC is pos 6 and ETX is pos 7.
        int pos = frame.size();
        frame.write(b);
        if (pos == 0 && b != STX) {
            return error(UsbManager_HID.FRAME_STX_ERROR);
        }
        if (pos == 1 && b != VERSION) {
            return error(UsbManager_HID.FRAME_VERSION_ERROR);
        }
        if (pos == 4) {
            byte[] bytes = frame.toByteArray();
            dataLength = ((bytes[3] & 0xFF) << 8) | (b & 0xFF);
            if (dataLength > MAX_DATA_LENGTH) {
                return error(UsbManager_HID.FRAME_LENGTH_ERROR);
            }
        }
        // Before pos 4, dataLength is still 0 from reset and pos stays below 5, so this test and
        // the next can't fire early.
        if (pos == 5 + dataLength) {
            byte lrc = 0;
            byte[] bytes = frame.toByteArray();
            for (int i = 1; i < pos; i++) {
                lrc ^= bytes[i];
            }
            if (lrc != b) {
                return error(UsbManager_HID.FRAME_LRC_ERROR);
            }
        }
        if (pos == 6 + dataLength) {
            if (b != ETX) {
                return error(UsbManager_HID.FRAME_ETX_ERROR);
            }
            byte[] bytes = frame.toByteArray();
            int len = dataLength;
            // State is cleared before the callback, so the frame bytes copied out are the only
            // record of the frame.
            reset();
            callback.onReceive(bytes[2], len, Arrays.copyOfRange(bytes, 5, 5 + len));
        }
        return true;
    }

    private boolean error(int code) {
        Log.e("ParserThread", "frame error: " + code);
        reset();
        callback.onError(code);
        return false;
    }

    private void reset() {
        frame.reset();
        dataLength = 0;
        sequence = 0;
    }
}
