// Stands in for the card reader itself: what its firmware answers to requests, whatever the transport.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The reader's state and its commands. A pump (AudioJackPump, BluetoothPump, UsbPump) hands
 * each request here and carries back the answer. A command is chosen by the request's first
 * bytes: the longest registered hex prefix that matches. More commands join with on(...).
 */
public class StandInReader {
	/** One command: the answer to a request, null for no answer at all. */
	public interface Command {
		byte[] answer(byte[] request);
	}

	public String bluetoothAddress = "8C:DE:52:00:00:01";
	public String bluetoothName = "RP450c-000001";
	/** The digits the reader shows when a phone pairs with it. */
	public String passkey = "123456";
	public boolean bluetoothOn = false;
	/** What the user answered to the passkey comparison ('#3'). */
	public boolean passkeyConfirmed = false;

	/** Carries a command's progress messages, ahead of its answer, over a transport. */
	public interface Progress {
		void progress(byte[] message);
	}

	private final Map<String, Command> commands = new LinkedHashMap<>();
	private Progress progress = null;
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
		// bytes. The reader answers FFFFFFFF and the number of bytes it got after the length.
		on("FFFFFFFF", request -> {
			int count = Math.max(0, request.length - 6);
			return new byte[] { -1, -1, -1, -1, (byte) (count >> 8), (byte) count };
		});
	}

	/** Registers the command for requests that start with the given bytes (hex). */
	public synchronized void on(String hexPrefix, Command command) {
		commands.put(hexPrefix.toUpperCase(), command);
	}

	public synchronized byte[] answer(byte[] request) {
		String hex = hex(request);
		String best = null;
		for (String prefix : commands.keySet())
			if (hex.startsWith(prefix) && (null == best || prefix.length() > best.length()))
				best = prefix;
		return null == best ? null : commands.get(best).answer(request);
	}

	/** Answers as answer(request) does; progress gets what the command sends with progress(...). */
	public synchronized byte[] answer(byte[] request, Progress progress) {
		this.progress = progress;
		try {
			return answer(request);
		} finally {
			this.progress = null;
		}
	}

	/** For a command: a progress message ahead of the answer; dropped where the transport has none. */
	public synchronized void progress(byte[] message) {
		if (null != progress)
			progress.progress(message);
	}

	public static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
