// Stands in for a reader on the USB port: a UsbDeviceConnection shadow whose bulk OUT goes to the reader and bulk IN comes from it.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader's USB side, for tests run with @Config(shadows = UsbPump.class). plug(...) attaches
 * a reader (vendor 9969, product 22096; one interface with a bulk IN and a bulk OUT endpoint of
 * 64 bytes) to the phone with permission granted. The reader reads the frames the phone writes,
 * STX(02) VERSION(01) type length(2) data LRC ETX(03) with LRC the XOR of VERSION to the last data
 * byte, in HID mode carried in 64-byte reports [sequence][count][count frame bytes][padding]. A
 * frame of type 17 gets the StandInReader's answer as a frame of type 17, and in TLV mode one of
 * type 18 for each progress message before it. A cancel (22) ends the command that waits (6FF1),
 * or is answered 6FF2 (in a frame of type 17) when none waits.
 */
@Implements(UsbDeviceConnection.class)
public class UsbPump extends ShadowUsbDeviceConnection {
	private static final int PACKET = 64;
	private static StandInReader reader;
	private static boolean hid;
	private static UsbDevice device;
	private static final ArrayDeque<byte[]> toPhone = new ArrayDeque<>();
	private static final ByteArrayOutputStream fromPhone = new ByteArrayOutputStream();

	/** Plugs the reader in, in HID or TLV mode. */
	public static void plug(Context context, StandInReader reader, boolean hid) {
		UsbInterface intf = new UsbInterface(0, 0, "reader",
				hid ? UsbConstants.USB_CLASS_HID : UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		intf.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { intf });
		UsbDevice plugged = new UsbDevice.Builder("/dev/bus/usb/001/002", 9969, 22096, 0, 0, 0, "stand-in", "reader",
				"1.0", new UsbConfiguration[] { configuration }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
		synchronized (toPhone) {
			UsbPump.reader = reader;
			UsbPump.hid = hid;
			device = plugged;
			toPhone.clear();
			fromPhone.reset();
		}
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(plugged, true);
	}

	/** Pulls the reader out: the phone sees it detached. */
	public static void unplug(Context context) {
		UsbDevice unplugged;
		synchronized (toPhone) {
			unplugged = device;
			device = null;
			toPhone.notifyAll();
		}
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(unplugged);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, unplugged));
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (UsbConstants.USB_DIR_OUT == endpoint.getDirection()) {
			List<byte[]> frames = new ArrayList<>();
			synchronized (toPhone) {
				if (null == device)
					return -1;
				if (hid)
					fromPhone.write(buffer, 2, Math.min(buffer[1] & 0xFF, length - 2));
				else
					fromPhone.write(buffer, 0, length);
				heard(frames);
			}
			for (byte[] f : frames)
				answer(f);
			return length;
		}
		synchronized (toPhone) {
			if (null == device)
				return -1;
			// A timeout of 0 makes this read give -1 at once when nothing is queued, unlike
			// Android's bulkTransfer, where a timeout of 0 waits without limit.
			long end = System.currentTimeMillis() + timeout;
			while (toPhone.isEmpty() && null != device && System.currentTimeMillis() < end) {
				try {
					toPhone.wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return -1;
				}
			}
			byte[] head = toPhone.poll();
			if (null == head)
				return -1;
			int n = Math.min(length, head.length);
			System.arraycopy(head, 0, buffer, 0, n);
			if (n < head.length)
				toPhone.addFirst(Arrays.copyOfRange(head, n, head.length));
			return n;
		}
	}

	/** Takes each whole frame the phone has written. */
	private static void heard(List<byte[]> frames) {
		byte[] f = fromPhone.toByteArray();
		int length = f.length < 5 ? 0 : ((f[3] & 0xFF) << 8) | (f[4] & 0xFF);
		if (f.length < 7 + length)
			return;
		fromPhone.reset();
		fromPhone.write(f, 7 + length, f.length - 7 - length);
		byte lrc = 0;
		for (int i = 1; i < 5 + length; i++)
			lrc ^= f[i];
		if (0x02 == f[0] && 0x01 == f[1] && lrc == f[5 + length] && 0x03 == f[6 + length])
			frames.add(Arrays.copyOfRange(f, 2, 5 + length));
		heard(frames);
	}

	/** A frame's type, length and data: a request goes to the reader, a cancel to its waiting command. */
	private static void answer(byte[] frame) {
		if (17 == frame[0])
			reader.answerLater(Arrays.copyOfRange(frame, 3, frame.length), hid ? null : message -> send((byte) 18, message),
					answer -> send((byte) 17, answer));
		else if (22 == frame[0])
			reader.cancel(answer -> send((byte) 17, answer));
	}

	private static void send(byte type, byte[] data) {
		byte[] frame = new byte[data.length + 7];
		frame[0] = 0x02;
		frame[1] = 0x01;
		frame[2] = type;
		frame[3] = (byte) (data.length >> 8);
		frame[4] = (byte) data.length;
		System.arraycopy(data, 0, frame, 5, data.length);
		for (int i = 1; i < data.length + 5; i++)
			frame[data.length + 5] ^= frame[i];
		frame[data.length + 6] = 0x03;
		synchronized (toPhone) {
			if (!hid)
				toPhone.add(frame);
			for (int offset = 0, seq = 0; hid && offset < frame.length; offset += PACKET - 2, seq++) {
				byte[] report = new byte[PACKET];
				report[0] = (byte) seq;
				report[1] = (byte) Math.min(PACKET - 2, frame.length - offset);
				System.arraycopy(frame, offset, report, 2, report[1]);
				toPhone.add(report);
			}
			toPhone.notifyAll();
		}
	}
}
