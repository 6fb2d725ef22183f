package com.braberix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/**
 * Plays a Bluetooth card reader on Robolectric's Bluetooth shadows: it enables the adapter, bonds
 * itself, and talks through the RFCOMM socket that the library opens. What the library writes is
 * read on a thread of its own, which ACKs each package as a reader does and keeps the frames for
 * the test to expect; what the reader says is built with {@link Frame}.
 */
final class BluetoothReader implements EftEvent {
	static final String ADDRESS = "00:11:22:33:AA:BB";
	/**
	 * The secret the library and this reader share, set as the library's global one by the tests.
	 */
	static final String SECRET = "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF";
	/**
	 * A secret that the library does not hold.
	 */
	static final String OTHER_SECRET = "FFEEDDCCBBAA99887766554433221100FFEEDDCCBBAA99887766554433221100";
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * The buffer size the library is told at init, and the size this reader splits its own
	 * messages into.
	 */
	private static final int PACKAGE_SIZE = 1024;

	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	final BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(ADDRESS);
	final Device device = new Device("Reader", ADDRESS, "", ConnectionMethod.BLUETOOTH);
	/**
	 * Filled by the listener thread, taken by the test thread.
	 */
	private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
	private final EftProtocolProcessor processor = new EftProtocolProcessor(this, StandardCharsets.UTF_8);
	private final BluetoothSocket socket;
	private final Thread listener = new Thread(this::listen, "Bluetooth reader");
	/**
	 * Volatile so finish() on the test thread stops the listener's loop.
	 */
	private volatile boolean listening = true;

	BluetoothReader() throws IOException {
		shadowOf(adapter).setEnabled(true);
		shadowOf(bluetoothDevice).setName(device.getName());
		shadowOf(bluetoothDevice).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(bluetoothDevice));
		// The shadow hands out one RFCOMM socket for the test, the same one the library connects.
		socket = bluetoothDevice.createRfcommSocketToServiceRecord(SERIAL_PORT);
		listener.start();
	}

	BluetoothSocket socket() {
		return socket;
	}

	/**
	 * Ends a test: the library, when still linked, finishes its exchange and disconnects; then this
	 * reader stops listening.
	 */
	void finish(Hapi hapi) throws InterruptedException {
		try {
			// A test that ended unpaired has no link to close.
			if (hapi.getConnectionStatus() != ConnectionStatus.NotConfigured) {
				awaitIdle();
				assertTrue(hapi.disconnect());
			}
		} finally {
			listening = false;
			// Waits for the listener, so no thread outlives the test and writes into the next one.
			listener.join();
		}
	}

	/**
	 * Connects the library to this reader and answers the init exchange.
	 */
	void connect(Hapi hapi, boolean transactionResultPending) {
		assertTrue(hapi.connect(device));
		expect(Frame.Code.InitialisationRequest);
		answerInit(transactionResultPending);
		// Returns only after the whole init exchange, the log level included, is done.
		awaitIdle();
	}

	void answerInit(boolean transactionResultPending) {
		sayText(Frame.Code.InitialisationResponse, "InitialisationResponse", "StatusMessage", "Ready",
				"COMM_BUFFER_SIZE", PACKAGE_SIZE, "TransactionResultPending", transactionResultPending);
		// The library's log level goes to the reader.
		assertArrayEquals(new byte[] {(byte) HapiManager.getLogLevel().getLevel()}, expect(Frame.Code.SetLogLevelRequest).getData());
		say(Frame.Code.SetLogLevelResponse, Util.empty);
	}

	/**
	 * Answers the GetLogInfoRequest that follows a result.
	 */
	void answerLogRequest() {
		expect(Frame.Code.GetLogInfoRequest);
		say(Frame.Code.GetLogInfoResponse, "Reader log".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Answers the library's challenge as a reader holding the given secret does.
	 */
	void answerChallenge(Frame challenge, String secret) {
		// The reader's own random bytes, sent with the HMAC over them and the library's random
		// bytes.
		byte[] mx = Crypto.getRandomBytes(32);
		byte[] ourRandom = EftCommandParser.parseSharedSecretChallengeRequest(challenge);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		EftCommandParser.writeField(data, mx, 2);
		EftCommandParser.writeField(data, Crypto.hmac(Util.hexToBytes(secret), mx, ourRandom), 2);
		say(Frame.Code.SharedSecretChallengeResponse, data.toByteArray());
	}

	/**
	 * Waits, 10 s at most, until the library is out of its transaction.
	 */
	void awaitIdle() {
		Recorder.awaitIdle(device);
	}

	/**
	 * The next frame the library wrote, which must have the given code.
	 */
	Frame expect(Frame.Code code) {
		Frame frame = Recorder.next(frames);
		assertEquals(code, frame.getCode());
		return frame;
	}

	/**
	 * Says a message: a response (code ending in 1) with EFT_SUCCESS, a request with no status.
	 */
	void say(Frame.Code code, byte[] data) {
		Frame.Status status = code.toString().endsWith("1") ? Frame.Status.EFT_SUCCESS : Frame.Status.Unknown;
		// Split into parts of at most PACKAGE_SIZE, each one encapsulated on its own.
		for (Frame part : new Frame(code, data, status, Frame.Type.SingleFrame).prepare(PACKAGE_SIZE)) {
			write(part.encapsulate());
		}
	}

	/**
	 * Says a text message: the XML of the root holding the keys and values.
	 */
	void sayText(Frame.Code code, String root, Object... keysAndValues) {
		Map<String, Object> fields = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException.
			fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		say(code, Parser.mapToXML(root, fields).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void onEftEvent(Type type, Frame frame) {
		if (type == Type.FrameReceived) {
			// ACKs before storing the frame, so the library can send its next package while the
			// test checks this one.
			write(Frame.ControlCharacters.POSITIVE_ACK);
			frames.add(frame);
		}
	}

	/**
	 * One writer at a time, so that an ACK never lands inside a package.
	 */
	private synchronized void write(byte[] bytes) {
		try {
			shadowOf(socket).getInputStreamFeeder().write(bytes);
		} catch (IOException e) {
			// Turned into an AssertionError so that a failed write fails the test.
			throw new AssertionError("The library closed the link: " + e.getMessage(), e);
		}
	}

	/**
	 * Polls rather than blocks, since a piped stream fails a blocked read once its writer thread
	 * is gone.
	 */
	private void listen() {
		PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
		byte[] buffer = new byte[PACKAGE_SIZE];
		while (listening) {
			try {
				int available = sink.available();
				if (available > 0) {
					// Reads no more than is available, so the read never blocks.
					processor.processRawData(buffer, sink.read(buffer, 0, Math.min(available, buffer.length)));
				} else {
					pause();
				}
			} catch (IOException | AssertionError e) {
				pause();
			}
		}
	}

	private static void pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
