// Stands in for the RKMS, the remote key management server that RKMSInjection talks to over TLS.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * The server on loopback, with the key pair of the keystore it is given. It reads requests
 * "[" (TAG VALUE ";")* "]" and answers each in kind:
 * PEDI: AN Y, CD and CC its certificate, RD a random.
 * PEDK: one key a request, KN the keys still to come after it, AN Y, AP a transport key, KB the
 * key block, RD a random, CE 1, KA its signature: plain here, the RD the request came with.
 * PEDV: BB Y, RD, CE 1, KA as for PEDK.
 * With error set, or for any other request: AO ERRO, AM the error (01 by default).
 * With hangUp set, it sends half of its answer and closes the connection.
 */
public class StandInRkms implements Runnable {
	private static final Pattern TAG = Pattern.compile("[\\[;](\\w\\w)([^;\\]]*)");
	/** The keys still to hand out. */
	public volatile int keys = 1;
	/** The AM code of an ERRO answer to every request, null for none. */
	public volatile String error = null;
	/** Whether the server hangs up halfway through its next answer. */
	public volatile boolean hangUp = false;
	/** The key blocks handed out (hex). */
	public final List<String> sent = new ArrayList<>();
	private final SSLServerSocket server;
	private final String certificate;
	private final SecureRandom random = new SecureRandom();

	public StandInRkms(InputStream keyStore, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(keyStore, password.toCharArray());
		certificate = StandInReader.hex(ks.getCertificate(ks.aliases().nextElement()).getEncoded());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this, "StandInRkms");
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				StringBuilder request = new StringBuilder();
				for (int c = in.read(); c >= 0; c = in.read()) {
					request.append((char) c);
					if (']' == c) {
						String answer = answer(request.toString());
						if (hangUp) {
							out.write(answer.substring(0, answer.length() / 2).getBytes(StandardCharsets.US_ASCII));
							break;
						}
						out.write(answer.getBytes(StandardCharsets.US_ASCII));
						out.flush();
						request.setLength(0);
					}
				}
			} catch (IOException e) {
				// the phone went, or the server closed
			}
		}
	}

	private String answer(String request) {
		String ao = tag(request, "AO");
		String signature = tag(request, "RD");
		if (null == error && "PEDI".equals(ao))
			return "[AOPEDI;ANY;CD" + certificate + ";CC" + certificate + ";RD" + random(8) + ";]";
		if (null == error && "PEDK".equals(ao) && keys > 0) {
			String key = random(16);
			sent.add(key);
			return "[AOPEDK;KN" + --keys + ";ANY;AP" + random(16) + ";KB" + key + ";RD" + random(8) + ";CE1;KA" + signature + ";]";
		}
		if (null == error && "PEDV".equals(ao))
			return "[AOPEDV;BBY;RD" + random(8) + ";CE1;KA" + signature + ";]";
		return "[AOERRO;AM" + (null == error ? "01" : error) + ";]";
	}

	private static String tag(String request, String tag) {
		Matcher m = TAG.matcher(request);
		while (m.find())
			if (tag.equals(m.group(1)))
				return m.group(2);
		return "";
	}

	private String random(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return StandInReader.hex(bytes);
	}
}
