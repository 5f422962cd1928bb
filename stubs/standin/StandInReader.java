// Stands in for the card reader itself: what its firmware answers to requests, whatever the transport.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * The reader's state and its commands. A pump (AudioJackPump, BluetoothPump, UsbPump) hands each
 * request to answerLater, which answers on the reader's own thread, one request after another, so
 * that the pump still hears the phone's cancel, which it passes to cancel(...), while a command
 * waits. A command is chosen by the request's first bytes: the longest registered hex prefix that
 * matches ("" always does: LandiCommands registers it). More commands join with on(...).
 */
public class StandInReader {
	/** One command: the answer to a request, null for no answer at all. */
	public interface Command {
		byte[] answer(byte[] request);
	}

	/** Where a pump sends a message to the phone: an answer or a progress message. */
	public interface Sender {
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
	private final ThreadLocal<Sender> progress = new ThreadLocal<>();
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "StandInReader");
		thread.setDaemon(true);
		return thread;
	});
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

	/** Runs the task on the reader's own thread, after the requests handed in before it. */
	public void later(Runnable task) {
		worker.execute(task);
	}

	/** For a pump: answers the request on the reader's own thread; no answer goes out for null. */
	public void answerLater(byte[] request, Sender progress, Sender answer) {
		later(() -> {
			byte[] reply = answer(request, progress);
			if (null != reply)
				answer.send(reply);
		});
	}

	/**
	 * Answers a request whose progress messages go to the given sender. A command that waits blocks
	 * here (await); a cancel makes it answer 6FF1.
	 */
	public byte[] answer(byte[] request, Sender sender) {
		Command command = find(request);
		progress.set(sender);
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
		String best = "";
		for (String prefix : commands.keySet())
			if (hex.startsWith(prefix) && prefix.length() > best.length())
				best = prefix;
		return commands.get(best);
	}

	/** For a command: sends a progress message (C0xx and its data) ahead of its answer. */
	public void progress(byte[] message) {
		Sender sender = progress.get();
		if (null != sender)
			sender.send(message);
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

	/** The cardholder changed the reader's state (a card inserted, a key pressed): a waiting command looks again. */
	public synchronized void act() {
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

	/** For a pump: the phone's cancel; when no command waits, its 6FF2 goes to answer. */
	public void cancel(Sender answer) {
		if (!cancel())
			answer.send(new byte[] { 0x6F, (byte) 0xF2 });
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
