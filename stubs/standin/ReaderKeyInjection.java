// Stands in for the reader's remote key injection commands (99 and 42) that RKMSInjection sends.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader's side of a remote key injection, registered on a StandInReader. Each answer is
 * [the request's first byte][status: 00 done, 01 refused][data]:
 * 99 30, hand shake: the RKMS server the reader knows, "host;port".
 * 42 0C, algorithm info: TLVs [tag][length][value], 02 (RG) and 03 (RF), '1' each.
 * 42 03 T: the reader's certificate of type T (30 signing, 31 encryption).
 * 42 04 T D CERT: the RKMS certificate of type T (00 signing, 01 encryption), depth D.
 * 42 0B R: the RKMS random. 42 06 N: N fresh random bytes, kept.
 * 42 07 W: the reader's signature of command W's request; plain here: its last random.
 * 42 01 M W DATA: data to hash for command W (M: more to come), kept.
 * 42 00 SIG: the RKMS signature of the hashed data; plain here: it must be the reader's last
 * random, with data hashed since. 42 08 TK: the transport key, kept. 42 09 KEY: a key block,
 * stored under the transport key. 42 02: the number of keys held (2 bytes). 42 0D: key check: the
 * number of keys held (1 byte). 42 0A C: the phone's return code, kept, also as the reader's RKI
 * error code. 42 0F 00: ends it.
 */
public class ReaderKeyInjection {
	/** The key blocks injected (hex). */
	public final List<String> keys = new ArrayList<>();
	public volatile boolean complete = false;
	private final SecureRandom random = new SecureRandom();
	private int returnCode = -1;
	private byte[] deviceRandom = new byte[0];
	private byte[] hashed = null;
	private byte[] transportKey = null;

	public ReaderKeyInjection(StandInReader reader) {
		reader.on("9930", request -> answer(request, true, "127.0.0.1;6120".getBytes(StandardCharsets.US_ASCII)));
		reader.on("420C", request -> answer(request, true, new byte[] { 2, 1, '1', 3, 1, '1' }));
		reader.on("4203", request -> answer(request, 3 == request.length, (3 == request.length && 0x30 == request[2]
				? "reader signing certificate" : "reader encryption certificate").getBytes(StandardCharsets.US_ASCII)));
		reader.on("4204", request -> answer(request, request.length > 4 && (0 == request[2] || 1 == request[2]), null));
		reader.on("420B", request -> answer(request, request.length > 2, null));
		reader.on("4206", request -> {
			deviceRandom = new byte[request.length > 2 ? request[2] & 0xFF : 0];
			random.nextBytes(deviceRandom);
			return answer(request, true, deviceRandom);
		});
		reader.on("4207", request -> answer(request, true, deviceRandom));
		reader.on("4201", request -> {
			hashed = data(request, 4);
			return answer(request, true, null);
		});
		reader.on("4200", request -> {
			boolean ok = null != hashed && deviceRandom.length > 0 && Arrays.equals(deviceRandom, data(request, 2));
			hashed = null;
			return answer(request, ok, null);
		});
		reader.on("4208", request -> {
			transportKey = data(request, 2);
			return answer(request, transportKey.length > 0, null);
		});
		reader.on("4209", request -> {
			boolean ok = null != transportKey && request.length > 2;
			if (ok)
				keys.add(StandInReader.hex(data(request, 2)));
			return answer(request, ok, null);
		});
		reader.on("4202", request -> answer(request, true, new byte[] { (byte) (keys.size() >> 8), (byte) keys.size() }));
		reader.on("420D", request -> answer(request, true, new byte[] { (byte) keys.size() }));
		reader.on("420A", request -> {
			returnCode = request.length > 2 ? request[2] & 0xFF : -1;
			reader.landi.rkiErrorCode = returnCode;
			return answer(request, true, null);
		});
		reader.on("420F", request -> {
			complete = !keys.isEmpty() && 0 == returnCode;
			return answer(request, complete, null);
		});
	}

	private static byte[] data(byte[] request, int from) {
		return Arrays.copyOfRange(request, Math.min(from, request.length), request.length);
	}

	private static byte[] answer(byte[] request, boolean ok, byte[] data) {
		byte[] answer = new byte[2 + (null == data ? 0 : data.length)];
		answer[0] = request[0];
		answer[1] = (byte) (ok ? 0 : 1);
		if (null != data)
			System.arraycopy(data, 0, answer, 2, data.length);
		return answer;
	}
}
