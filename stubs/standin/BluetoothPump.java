// Stands in for a reader in Bluetooth range: the far end of the phone's RFCOMM socket (ShadowBluetoothSocket's streams).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The reader's Bluetooth side. It reads the frames the phone writes to its socket,
 * STX(02) type number(2) length(2) data LRC ETX(03) with LRC the XOR of type to the last data
 * byte, and answers in the same frames: a data frame ('D') gets the StandInReader's answer as one
 * data frame, preceded by a message frame ('M') for each progress message; a cancel ('C') or
 * shutdown ('S') frame gets an empty frame of its type; a cancel ends the command that waits
 * (6FF1), or is answered 6FF2 when none waits. A frame that does not check out gets no answer. The reader numbers its frames itself, from 0.
 * Robolectric hands out one socket per test, so the reader takes one connection per test.
 */
public class BluetoothPump implements Runnable {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final StandInReader reader;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice device;
	private BluetoothSocket socket;
	private DataInputStream in;
	private OutputStream out;
	private Thread thread;
	private int number = 0;

	/** The phone's Bluetooth is on, and the reader's address and name are known to it. */
	public BluetoothPump(StandInReader reader) {
		this.reader = reader;
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(reader.bluetoothAddress);
		shadowOf(device).setName(reader.bluetoothName);
	}

	public BluetoothPump attach() throws IOException {
		socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		out = shadowOf(socket).getInputStreamFeeder();
		thread = new Thread(this, "BluetoothPump");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void detach() {
		thread.interrupt();
		reader.cancel();
	}

	/** While the phone discovers, the reader answers its inquiry (ACTION_FOUND). */
	public void inquired(Context context) {
		if (adapter.isDiscovering())
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_NAME, reader.bluetoothName));
	}

	/**
	 * The reader is not paired yet: the phone's connect waits while the reader asks to pair (the
	 * phone is asked to compare the passkey the reader shows), until the user has confirmed the
	 * passkeys on the reader ('#3' 01). Declined, or not confirmed within 10 s, the pairing fails
	 * and so does the phone's connect.
	 */
	public void pairOnConnect(Context context) {
		shadowOf(socket).blockConnect();
		Thread pairing = new Thread(() -> {
			try {
				while (!socket.isConnected())
					Thread.sleep(10);
				context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
						.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
						.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)
						.putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, Integer.parseInt(reader.passkey)));
				for (long end = System.currentTimeMillis() + 10000; !reader.passkeyConfirmed && System.currentTimeMillis() < end; )
					Thread.sleep(10);
				if (reader.passkeyConfirmed)
					shadowOf(socket).unblockConnect();
				else
					socket.close();
			} catch (InterruptedException | IOException e) {
				// detached
			}
		}, "BluetoothPump.pairing");
		pairing.setDaemon(true);
		pairing.start();
	}

	/** The reader goes out of range: the phone loses the link. */
	public void disconnect(Context context) {
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				if (0x02 != in.readUnsignedByte())
					continue;
				byte type = in.readByte();
				byte[] head = { type, in.readByte(), in.readByte(), in.readByte(), in.readByte() };
				byte[] data = new byte[((head[3] & 0xFF) << 8) | (head[4] & 0xFF)];
				in.readFully(data);
				byte lrc = in.readByte();
				if (0x03 != in.readByte() || lrc != (byte) (lrc(head) ^ lrc(data)))
					continue;
				if ('D' == type) {
					reader.answerLater(data, message -> send((byte) 'M', message), answer -> send((byte) 'D', answer));
				} else if ('C' == type || 'S' == type) {
					send(type, new byte[0]);
					if ('C' == type)
						reader.cancel(answer -> send((byte) 'D', answer));
				}
			} catch (InterruptedIOException e) {
				return;
			} catch (IOException e) {
				// the phone's writing thread ended: wait for the next one
				try {
					Thread.sleep(10);
				} catch (InterruptedException stop) {
					return;
				}
			}
		}
	}

	private synchronized void send(byte type, byte[] data) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x02);
		byte[] head = { type, (byte) (number >> 8), (byte) number, (byte) (data.length >> 8), (byte) data.length };
		frame.write(head, 0, head.length);
		frame.write(data, 0, data.length);
		frame.write(lrc(head) ^ lrc(data));
		frame.write(0x03);
		number = (number + 1) & 0xFFFF;
		try {
			out.write(frame.toByteArray());
			out.flush();
		} catch (IOException e) {
			// the phone no longer reads: the reader's answer is lost, as over the air
		}
	}

	private static int lrc(byte[] bytes) {
		int lrc = 0;
		for (byte b : bytes)
			lrc ^= b;
		return lrc;
	}
}
