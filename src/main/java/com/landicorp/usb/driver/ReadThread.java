/*
 * Pulls bulk IN transfers from an open USB connection in a loop and queues each one on a
 * ParserThread, so parsing never holds up the reads. The loop ends when cancel clears the running
 * flag, or when an interrupt arrives during the pause after a failed transfer.
 */
package com.landicorp.usb.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.landicorp.usb.parser.ParserThread;

import java.util.Arrays;

/**
 * Reads the IN endpoint of an open device, one transfer at a time, and hands what it reads to the
 * parser.
 */
public class ReadThread extends Thread {
    /**
     * The bulk transfer timeout in milliseconds; it bounds how long the loop takes to notice that
     * running went false.
     */
    private static final int READ_TIMEOUT = 100;
    private final UsbDeviceConnection connection;
    private final UsbEndpoint inEndpoint;
    private final ParserThread parserThread;
    private volatile boolean running = true;

    public ReadThread(UsbDeviceConnection connection, UsbEndpoint inEndpoint, ParserThread parserThread) {
        super("landiUsbReadThread");
        this.connection = connection;
        this.inEndpoint = inEndpoint;
        this.parserThread = parserThread;
    }

    @Override
    public void run() {
        // One buffer is reused for every transfer, sized to the endpoint's largest packet.
        byte[] buffer = new byte[inEndpoint.getMaxPacketSize()];
        while (running) {
            int len = connection.bulkTransfer(inEndpoint, buffer, buffer.length, READ_TIMEOUT);
            if (len > 0) {
                // A copy is handed on because the next transfer overwrites the buffer while the
                // parser may still hold this data.
                parserThread.addData(Arrays.copyOf(buffer, len));
            } else if (len < 0) {
                // nothing came within the timeout, or the device is gone
                try {
                    // A short pause so that a failing connection doesn't make the loop spin.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        Log.d("ReadThread", "read thread end");
    }

    /**
     * Stops the reads; returns once the last one is over, so the connection can be closed.
     */
    public void cancel() {
        running = false;
        interrupt();
        // A thread can't wait for its own end, so a cancel from inside the read thread skips the
        // join; from any other thread the join waits at most one second.
        if (Thread.currentThread() != this) {
            try {
                join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
