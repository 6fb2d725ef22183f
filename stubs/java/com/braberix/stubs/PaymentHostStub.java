package com.braberix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The stand-in for the payment host, which can't be had: the tests start it in-process on
 * localhost, each endpoint on a free port, with the self-signed certificate of stubs/host.p12
 * (the tests trust that same file through the javax.net.ssl trust-store settings).
 * <ul>
 * <li>the relay endpoint, a TLS socket for the card reader's Connect/Send/Receive/Disconnect: it
 * reads one request, answers {@link #ANSWER_PREFIX} followed by the request, and closes;</li>
 * <li>the HTTPS endpoint for the card reader's Post request: any path answers 200 with
 * {@link #ANSWER_PREFIX} followed by the body;</li>
 * <li>the tip-adjustment endpoint, {@link #TIP_PATH}: a request whose Hmac is not
 * HMAC-SHA256(secret, tip ":" transaction id) gets 403; a tip that is not positive or over
 * {@link #MAX_TIP} is DECLINED, any other AUTHORISED.</li>
 * </ul>
 */
public final class PaymentHostStub implements Closeable {
	public static final String ANSWER_PREFIX = "HOST:";
	public static final String TIP_PATH = "/tip";
	public static final BigDecimal MAX_TIP = new BigDecimal("100");
	private static final String KEY_STORE = "stubs/host.p12";
	private static final char[] PASSWORD = "stubhost".toCharArray();
	/**
	 * Milliseconds without more bytes after which a relay request counts as complete.
	 */
	private static final int REQUEST_END = 200;

	/**
	 * What reached the host, in arrival order: the relay's requests and the Post requests' bodies.
	 */
	public final BlockingQueue<byte[]> relayed = new LinkedBlockingQueue<>();
	public final BlockingQueue<byte[]> posted = new LinkedBlockingQueue<>();

	private final byte[] sharedSecret;
	private final SSLServerSocket relay;
	private final HttpsServer https;
	private final Thread relayThread;

	/**
	 * @param sharedSecretHex the secret the tip adjustments are signed with, in hex
	 */
	public PaymentHostStub(String sharedSecretHex) throws Exception {
		sharedSecret = hexToBytes(sharedSecretHex);
		SSLContext tls = serverContext();

		relay = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("localhost"));
		relayThread = new Thread(this::serveRelay, "Payment host stub relay");
		relayThread.setDaemon(true);
		relayThread.start();

		https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::serveHttps);
		https.start();
	}

	public int relayPort() {
		return relay.getLocalPort();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	public String tipAdjustmentUrl() {
		return "https://localhost:" + httpsPort() + TIP_PATH;
	}

	@Override
	public void close() throws IOException {
		https.stop(0);
		relay.close();
	}

	private static SSLContext serverContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private void serveRelay() {
		while (!relay.isClosed()) {
			try (Socket client = relay.accept()) {
				byte[] request = readRequest(client);
				relayed.add(request);
				OutputStream out = client.getOutputStream();
				out.write(answer(request));
				out.flush();
			} catch (IOException e) {
				// A client that went away, or the stub closing: the next request is served anew.
			}
		}
	}

	/**
	 * Reads until the client stops sending for {@link #REQUEST_END} ms or closes.
	 */
	private static byte[] readRequest(Socket client) throws IOException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		InputStream in = client.getInputStream();
		byte[] buffer = new byte[1024];
		client.setSoTimeout(10000);
		try {
			for (int read; (read = in.read(buffer)) > 0; ) {
				request.write(buffer, 0, read);
				client.setSoTimeout(REQUEST_END);
			}
		} catch (SocketTimeoutException e) {
			// No more bytes: the request is complete.
		}
		return request.toByteArray();
	}

	private void serveHttps(HttpExchange exchange) throws IOException {
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		int code = 200;
		byte[] answer;
		if (TIP_PATH.equals(exchange.getRequestURI().getPath())) {
			String status = tipAdjustment(new String(body, StandardCharsets.UTF_8));
			code = (status == null) ? 403 : 200;
			answer = ((status == null) ? "Bad HMAC" : "<TipAdjustmentResponse><FinancialStatus>" + status
					+ "</FinancialStatus></TipAdjustmentResponse>").getBytes(StandardCharsets.UTF_8);
		} else {
			posted.add(body);
			answer = answer(body);
		}
		exchange.sendResponseHeaders(code, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/**
	 * AUTHORISED or DECLINED, or null when the HMAC does not match.
	 */
	private String tipAdjustment(String request) {
		String tip = field(request, "TipAmount");
		String transactionId = field(request, "TransactionID");
		String hmac = field(request, "Hmac");
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(sharedSecret, "HmacSHA256"));
			byte[] expected = mac.doFinal((tip + ":" + transactionId).getBytes(StandardCharsets.UTF_8));
			if (!MessageDigest.isEqual(expected, hexToBytes(hmac))) {
				return null;
			}
			BigDecimal amount = new BigDecimal(tip);
			return (amount.signum() > 0 && amount.compareTo(MAX_TIP) <= 0) ? "AUTHORISED" : "DECLINED";
		} catch (Exception e) {
			return null;
		}
	}

	private static String field(String xml, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return matcher.find() ? matcher.group(1) : "";
	}

	private static byte[] answer(byte[] request) {
		byte[] prefix = ANSWER_PREFIX.getBytes(StandardCharsets.US_ASCII);
		byte[] answer = new byte[prefix.length + request.length];
		System.arraycopy(prefix, 0, answer, 0, prefix.length);
		System.arraycopy(request, 0, answer, prefix.length, request.length);
		return answer;
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
