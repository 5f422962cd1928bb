/*
 * Holds the app's single USB reader connection and frames the data written to it. openDevice wires
 * a new ParserThread and the callback into the UsbDeviceDriver singleton before opening. The
 * parserThread field doubles as the open flag: it is set only after a successful open and cleared
 * by closeDevice. writeDevice builds one frame and sends it whole in TLV mode, or split into
 * 64-byte reports in HID mode, using the mode of the last successful open.
 */
package com.landicorp.usb.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.landicorp.usb.driver.UsbDeviceDriver;
import com.landicorp.usb.parser.ParserThread;

import java.util.Map;

/**
 * The USB device shared by the HID and TLV managers: finds, opens and closes it on UsbDeviceDriver,
 * frames what is written (see ParserThread for the frame and the HID reports) and parses what is
 * read on a ParserThread.
 */
public class UsbManagerAPI {
    /**
     * The size of a HID report, the full-speed packet size.
     */
    public static final int REPORT_SIZE = 64;
    private static UsbManagerAPI instance;
    private Context context;
    private ParserThread parserThread = null;
    /**
     * Defaults to HID, so a write made before any open is split into reports.
     */
    private ParserThread.UsbMode mode = ParserThread.UsbMode.MODE_HID;

    private UsbManagerAPI(Context context) {
        this.context = context;
    }

    /**
     * A later context replaces the earlier one, as in UsbDeviceDriver.
     */
    public static synchronized UsbManagerAPI getInstance(Context context) {
        // The first call must carry a context; a null context on a later call keeps the stored
        // one.
        if (instance == null) {
            instance = new UsbManagerAPI(context);
        } else if (context != null) {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Device id (decimal) to device name for each reader attached.
     */
    public Map<String, String> StartDiscovery() {
        return UsbDeviceDriver.getInstance(context).searchDevice();
    }

    /**
     * Opens the reader with that device id, or the first reader found for an empty one. 0 when
     * open, else UsbDeviceDriver's code.
     */
    public synchronized int openDevice(String identifiers, UsbCallback callback, ParserThread.UsbMode mode) {
        // While a device is open, a second open returns 0 and keeps the first callback and mode;
        // the new ones are not used.
        if (parserThread != null) {
            Log.d("UsbManagerAPI", "usb device has opened");
            return 0;
        }
        UsbDeviceDriver driver = UsbDeviceDriver.getInstance(context);
        ParserThread parser = new ParserThread(mode, callback);
        driver.setCallback(callback);
        driver.setParserThread(parser);
        // The parser runs before the device opens, so data read straight after opening already has
        // a consumer.
        parser.start();
        int ret = TextUtils.isEmpty(identifiers) ? driver.openDeviceUSB() : driver.openDeviceUSB(identifiers);
        if (ret != 0) {
            // On failure the parser is stopped and nothing is stored, so the next openDevice
            // starts over.
            parser.cancel();
            return ret;
        }
        this.mode = mode;
        parserThread = parser;
        return 0;
    }

    public int openDevice(UsbCallback callback, ParserThread.UsbMode mode) {
        return openDevice(null, callback, mode);
    }

    /**
     * Writes data as one frame of type 17.
     */
    public int writeDevice_hid(byte[] data, int timeout) {
        return writeDevice((byte) 17, data.length, data, timeout);
    }

    /**
     * Writes the first len bytes of data (none when null) as one frame of the given type: in
     * reports in HID mode, as one transfer in TLV mode. 0 when written, else the driver's code.
     */
    public synchronized int writeDevice(byte type, int len, byte[] data, int timeout) {
        UsbDeviceDriver driver = UsbDeviceDriver.getInstance(context);
        // Seven framing bytes surround the len data bytes: STX, VERSION, TYPE and two length bytes
        // before the data, then LRC and ETX after it.
        byte[] frame = new byte[len + 7];
        frame[0] = ParserThread.STX;
        frame[1] = ParserThread.VERSION;
        frame[2] = type;
        frame[3] = (byte) (len >> 8);
        frame[4] = (byte) len;
        if (len > 0) {
            System.arraycopy(data, 0, frame, 5, len);
        }
        // The LRC byte starts at 0 in the new array and is XORed with every byte from VERSION to
        // the last data byte. Example: type 0x11, len 1, data AA gives 01^11^00^01^AA = BB.
        for (int i = 1; i < len + 5; i++) {
            frame[len + 5] ^= frame[i];
        }
        frame[len + 6] = ParserThread.ETX;
        if (mode == ParserThread.UsbMode.MODE_TLV) {
            int ret = driver.writeUsbDevice(frame, frame.length, timeout);
            // A positive byte count from the driver is reported as 0, so the result is always 0 or
            // an error.
            return ret < 0 ? ret : 0;
        }
        // Each report carries up to 62 frame bytes. Example: a 100-byte frame goes out as report 0
        // with 62 bytes and report 1 with 38, and the rest of report 1 is zero padding.
        for (int offset = 0, seq = 0; offset < frame.length; offset += REPORT_SIZE - 2, seq++) {
            byte[] report = new byte[REPORT_SIZE];
            int count = Math.min(REPORT_SIZE - 2, frame.length - offset);
            report[0] = (byte) seq;
            report[1] = (byte) count;
            System.arraycopy(frame, offset, report, 2, count);
            // The full report size is always sent, padding included. The first report that fails
            // ends the write, and the later reports are not sent.
            int ret = driver.writeUsbDevice(report, REPORT_SIZE, timeout);
            if (ret < 0) {
                return ret;
            }
        }
        return 0;
    }

    public synchronized void closeDevice() {
        UsbDeviceDriver.getInstance(context).closeDeviceUSB();
        // Clearing parserThread marks the device closed, so the next openDevice builds a new
        // parser.
        if (parserThread != null) {
            parserThread.cancel();
            parserThread = null;
        }
    }
}
