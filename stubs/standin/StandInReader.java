// Stands in for the card reader itself: what its firmware answers to requests, whatever the transport.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The reader's state and its commands. A pump (AudioJackPump, BluetoothPump, UsbPump) hands each
 * request here, off its receiving thread, and carries back the answer and the progress messages;
 * it passes the phone's cancel to cancel(). A command is chosen by the request's first
 * bytes: the longest registered hex prefix that matches. More commands join with on(...).
 */
public class StandInReader {
	/** One command: the answer to a request, null for no answer at all. */
	public interface Command {
		byte[] answer(byte[] request);
	}

	/** Where a pump carries the progress messages of the request it handed in. */
	public interface Progress {
		void send(byte[] message);
	}

	public String bluetoothAddress = "8C:DE:52:00:00:01";
	public String bluetoothName = "RP450c-000001";
	/** The digits the reader shows when a phone pairs with it. */
	public String passkey = "123456";
	public boolean bluetoothOn = false;
	/** What the user answered to the passkey comparison ('#3'). */
	public boolean passkeyConfirmed = false;

	private final Map<String, Command> commands = new LinkedHashMap<>();
	private final ThreadLocal<Progress> progress = new ThreadLocal<>();
	private final ArrayDeque<Object> actions = new ArrayDeque<>();
	private boolean waiting;
	private boolean cancelled;
	/** The Landi commands and the cardholder's side (LandiCommands). */
	public final LandiCommands landi = new LandiCommands(this);

	public StandInReader() {
		// '#1': Bluetooth on; answers [address length][address][name length][name]
		on("2331", request -> {
			bluetoothOn = true;
			byte[] address = bluetoothAddress.getBytes(StandardCharsets.US_ASCII);
			byte[] name = bluetoothName.getBytes(StandardCharsets.US_ASCII);
			byte[] answer = new byte[2 + address.length + name.length];
			answer[0] = (byte) address.length;
			System.arraycopy(address, 0, answer, 1, address.length);
			answer[1 + address.length] = (byte) name.length;
			System.arraycopy(name, 0, answer, 2 + address.length, name.length);
			return answer;
		});
		// '#2': the passkey digits
		on("2332", request -> passkey.getBytes(StandardCharsets.US_ASCII));
		// '#3' 01|00: the passkeys match or not; an empty answer
		on("2333", request -> {
			passkeyConfirmed = request.length > 2 && 1 == request[2];
			return new byte[0];
		});
		// Echo command, also the calibration's test block: FFFFFFFF, a two-byte length, that many
		// bytes. The reader answers FFFFFFFF, the number of bytes it got after the length and 9000.
		on("FFFFFFFF", request -> {
			int count = Math.max(0, request.length - 6);
			return new byte[] { -1, -1, -1, -1, (byte) (count >> 8), (byte) count, (byte) 0x90, 0 };
		});
	}

	/** Registers the command for requests that start with the given bytes (hex). */
	public synchronized void on(String hexPrefix, Command command) {
		commands.put(hexPrefix.toUpperCase(), command);
	}

	/**
	 * Answers a request whose progress messages go to the given pump. A command that waits blocks
	 * here (await); a cancel makes it answer 6FF1.
	 */
	public byte[] answer(byte[] request, Progress pump) {
		Command command = find(request);
		if (null == command)
			return null;
		progress.set(pump);
		try {
			return command.answer(request);
		} catch (Cancelled e) {
			return new byte[] { 0x6F, (byte) 0xF1 };
		} finally {
			progress.remove();
		}
	}

	private synchronized Command find(byte[] request) {
		String hex = hex(request);
		String best = null;
		for (String prefix : commands.keySet())
			if (hex.startsWith(prefix) && (null == best || prefix.length() > best.length()))
				best = prefix;
		return null == best ? null : commands.get(best);
	}

	/** For a command: sends a progress message (C0xx and its data) ahead of its answer. */
	public void progress(byte[] message) {
		Progress pump = progress.get();
		if (null != pump)
			pump.send(message);
	}

	/**
	 * For a command that waits for the cardholder: the first thing that event gives (it is asked
	 * again after each act), null once millis have passed. A cancel of the exchange
	 * ends the command with status 6FF1. Commands that wait hold this object's lock: the wait
	 * lets it go.
	 */
	public synchronized <T> T await(long millis, Supplier<T> event) {
		long end = System.currentTimeMillis() + millis;
		waiting = true;
		try {
			while (true) {
				T found = event.get();
				if (null != found)
					return found;
				if (cancelled)
					throw new Cancelled();
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				wait(left);
			}
		} catch (InterruptedException e) {
			throw new Cancelled();
		} finally {
			waiting = false;
			cancelled = false;
		}
	}

	/** The next thing the test did (act), at once when it already did. */
	public Object await() {
		return await(Long.MAX_VALUE / 2, actions::poll);
	}

	/**
	 * What the cardholder does (a card, a key...), for the command that waits now or next; null
	 * when only the reader's state changed (a card inserted): a waiting command looks again.
	 */
	public synchronized void act(Object action) {
		if (null != action)
			actions.add(action);
		notifyAll();
	}

	/** Whether a command waits for the cardholder now. */
	public synchronized boolean isWaiting() {
		return waiting;
	}

	/** The phone cancels the exchange: false when no command waits (the cancel fails with 6FF2). */
	public synchronized boolean cancel() {
		if (!waiting)
			return false;
		cancelled = true;
		notifyAll();
		return true;
	}

	/** An Error, so that a command's own catch (Exception) lets it through to answer(). */
	private static class Cancelled extends Error {
	}

	public static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
