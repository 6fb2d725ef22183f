/*
 * Drives the library through a BluetoothReader helper and a PaymentHostStub. The reader sends
 * frames that ask the library to open a socket to the host, send and receive bytes on it, and post
 * HTTPS requests. The test then checks both what the host got and what the reader was answered.
 * setUp builds a new reader, host and async Hapi for each test and registers the Recorder to
 * collect events. tearDown resets the tip URL and shared secret and finishes the reader, then
 * closes the host and unregisters in a finally block so a failed finish does not leave them
 * behind.
 */
package com.braberix.api;

import static com.braberix.api.Recorder.next;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.braberix.stubs.PaymentHostStub;

/**
 * The library's links to the payment host, played against its stand-in: the reader's relayed
 * traffic (over Bluetooth) and the tip adjustment.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLinksTest {
	/**
	 * Timeout value carried both in each ConnectRequest's text and as the two-byte prefix of send,
	 * receive and post request data.
	 */
	private static final int TIMEOUT = 5;
	/** The class of every connection's reconnection loop. */
	private static final String RECONNECTION = Connection.class.getName() + "$1";

	private final Recorder events = new Recorder();
	private BluetoothReader reader;
	private PaymentHostStub host;
	private Hapi hapi;

	@Before
	public void setUp() throws Exception {
		reader = new BluetoothReader();
		// The host is built with the same secret the library gets as its default below, so signed
		// tip requests match unless a test changes the secret.
		host = new PaymentHostStub(BluetoothReader.SECRET);
		hapi = HapiFactory.getAsyncInterface(events, RuntimeEnvironment.getApplication());
		events.register(hapi);
		hapi.defaultSharedSecret(BluetoothReader.SECRET);
	}

	@After
	public void tearDown() throws Exception {
		// The tip URL and the default secret are library-wide settings, so a value one test
		// changes would otherwise reach the next test.
		HapiManager.Settings.TipAdjustmentUrl = "";
		hapi.defaultSharedSecret(BluetoothReader.SECRET);
		try {
			reader.finish(hapi);
		} finally {
			host.close();
			events.unregister(hapi);
		}
	}

	@Test
	public void theReadersHostTrafficIsRelayedToTheHost() throws Exception {
		reader.connect(hapi, false);
		assertTrue(hapi.sale(BigInteger.valueOf(1000), Currency.GBP));
		// The library is mid-sale when the reader starts relaying host traffic.
		reader.expect(Frame.Code.SaleRequest);

		// Counted before the host link opens, so the wait after disconnect can check that the
		// link's reconnection thread is gone again.
		int reconnectionThreads = Recorder.threadsIn(RECONNECTION);
		connect(host.relayPort(), Frame.Status.EFT_SUCCESS);
		byte[] request = "AUTH 1000 0826".getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream send = timeout();
		// SendRequest data is the two-byte timeout followed by the payload written with writeField
		// at width 4, the same layout assertReceived expects back.
		EftCommandParser.writeField(send, request, 4);
		reader.say(Frame.Code.SendRequest, send.toByteArray());
		assertEquals(Frame.Status.EFT_SUCCESS, reader.expect(Frame.Code.SendResponse).getStatus());
		// The host must get only the payload bytes, without the timeout or the field framing.
		assertArrayEquals(request, next(host.relayed));
		// A ReceiveRequest carries only the timeout.
		reader.say(Frame.Code.ReceiveRequest, timeout().toByteArray());
		// The host's answer is ANSWER_PREFIX followed by what it was sent.
		assertReceived(PaymentHostStub.ANSWER_PREFIX + "AUTH 1000 0826");
		reader.say(Frame.Code.DisconnectRequest, Util.empty);
		assertEquals(Frame.Status.EFT_SUCCESS, reader.expect(Frame.Code.DisconnectResponse).getStatus());
		// The host link's reconnection thread ends with it.
		Recorder.awaitThreadsIn(RECONNECTION, reconnectionThreads);

		String body = "<Auth>1000</Auth>";
		ByteArrayOutputStream post = timeout();
		// PostRequest data: timeout, host name field at width 2, the two-byte HTTPS port, then the
		// raw HTTP request at width 4.
		EftCommandParser.writeField(post, "localhost".getBytes(StandardCharsets.US_ASCII), 2);
		post.writeBytes(Util.intToBinary(host.httpsPort(), 2));
		EftCommandParser.writeField(post, ("POST /auth HTTP/1.1\r\nHost: localhost\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII), 4);
		reader.say(Frame.Code.PostRequest, post.toByteArray());
		// The host records only the body that follows the blank line of the request.
		assertEquals(body, new String(next(host.posted), StandardCharsets.US_ASCII));
		// The reader gets the whole HTTP response, status line included.
		assertReceived("HTTP/1.1 200 OK\r\n\r\n" + PaymentHostStub.ANSWER_PREFIX + body);

		// Port 0 picks a free port, and closing it at once leaves a port with no listener, so the
		// connect must fail with EFT_CONNECT_ERROR.
		try (ServerSocket closed = new ServerSocket(0)) {
			closed.close();
			connect(closed.getLocalPort(), Frame.Status.EFT_CONNECT_ERROR);
		}

		// The sale started at the top ends only when the reader sends its SaleResponse, after all
		// the host traffic.
		reader.sayText(Frame.Code.SaleResponse, "FinancialTransactionResponse", TransactionResult.FINANCIAL_STATUS, "AUTHORISED");
		assertEquals(FinancialStatus.AUTHORISED, next(events.results).getFinancialStatus());
		reader.answerLogRequest();
	}

	@Test
	public void tipAdjustmentGivesTheHostsAnswer() {
		HapiManager.Settings.TipAdjustmentUrl = host.tipAdjustmentUrl();
		assertEquals(FinancialStatus.AUTHORISED, hapi.tipAdjustment(new BigDecimal("1.50"), "T-17"));
		// MAX_TIP plus one is over the host's limit, so the answer is DECLINED rather than FAILED.
		assertEquals(FinancialStatus.DECLINED, hapi.tipAdjustment(PaymentHostStub.MAX_TIP.add(BigDecimal.ONE), "T-17"));
	}

	@Test
	public void tipAdjustmentFailsOnEachMistake() {
		HapiManager.Settings.TipAdjustmentUrl = host.tipAdjustmentUrl();
		// A negative tip, an empty transaction reference, a wrong or empty secret and an empty URL
		// each give FAILED.
		assertEquals(FinancialStatus.FAILED, hapi.tipAdjustment(new BigDecimal("-1.50"), "T-17"));
		assertEquals(FinancialStatus.FAILED, hapi.tipAdjustment(new BigDecimal("1.50"), ""));
		// The host refuses a request signed with another secret.
		hapi.defaultSharedSecret(BluetoothReader.OTHER_SECRET);
		assertEquals(FinancialStatus.FAILED, hapi.tipAdjustment(new BigDecimal("1.50"), "T-17"));
		hapi.defaultSharedSecret("");
		assertEquals(FinancialStatus.FAILED, hapi.tipAdjustment(new BigDecimal("1.50"), "T-17"));
		hapi.defaultSharedSecret(BluetoothReader.SECRET);
		HapiManager.Settings.TipAdjustmentUrl = "";
		assertEquals(FinancialStatus.FAILED, hapi.tipAdjustment(new BigDecimal("1.50"), "T-17"));
	}

	/**
	 * The reader's ConnectRequest to the host on localhost at the port, and the library's answer.
	 */
	private void connect(int port, Frame.Status expected) {
		// The request travels as named text fields, and the ConnectResponse status is the
		// library's result of opening the socket.
		reader.sayText(Frame.Code.ConnectRequest, "ConnectRequest", "Host", "localhost", "Port", port, "Timeout", TIMEOUT);
		assertEquals(expected, reader.expect(Frame.Code.ConnectResponse).getStatus());
	}

	/**
	 * A request's data so far: its timeout.
	 */
	private static ByteArrayOutputStream timeout() {
		// Returned open so callers append the rest of the request after the two-byte timeout.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.writeBytes(Util.intToBinary(TIMEOUT, 2));
		return data;
	}

	/**
	 * The ReceiveResponse data must equal the answer framed by writeField at width 4, so any extra
	 * or missing byte fails the comparison.
	 */
	private void assertReceived(String answer) throws IOException {
		Frame received = reader.expect(Frame.Code.ReceiveResponse);
		assertEquals(Frame.Status.EFT_SUCCESS, received.getStatus());
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		EftCommandParser.writeField(expected, answer.getBytes(StandardCharsets.US_ASCII), 4);
		assertArrayEquals(expected.toByteArray(), received.getData());
	}
}
