/*
 * Tests the wire layer directly, with no Hapi instance. An EftProtocolProcessor's listener records
 * each event type and frame in order while the processor is fed bytes in pieces, as a link would
 * deliver them. Frames are built with prepare, which splits data into parts of a given size, and
 * turned into wire bytes with encapsulate. The processor must turn those bytes back into the same
 * parts. Other tests cover Status lookup, the shared-secret challenge HMAC, and an EftPostman over
 * a link whose I/O is overridden: it sends one frame at a time, resends on NACK and moves on after
 * ACK.
 */
package com.braberix.api;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.braberix.api.Frame.Code;
import com.braberix.api.Frame.Status;
import com.braberix.api.Frame.Type;

/**
 * The rules of the wire protocol that every job rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
	/**
	 * Parallel lists, so entry i of types and entry i of frames come from the same event.
	 */
	private final List<EftEvent.Type> types = new ArrayList<>();
	private final List<Frame> frames = new ArrayList<>();
	private final EftProtocolProcessor processor = new EftProtocolProcessor(new EftEvent() {
		@Override
		public void onEftEvent(Type type, Frame frame) {
			types.add(type);
			frames.add(frame);
		}
	}, StandardCharsets.UTF_8);

	/** Feeds the bytes in small pieces, as a link delivers them. */
	private void feed(byte[] bytes) {
		// In 100-byte pieces, frame boundaries and DLE sequences can fall across two calls, so the
		// processor has to keep its state between calls.
		for (int i = 0; i < bytes.length; i += 100) {
			// The last piece is shorter: for 250 bytes the pieces are 0–100, 100–200 and 200–250.
			byte[] piece = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 100));
			processor.processRawData(piece, piece.length);
		}
	}

	@Test
	public void aMultipartMessageWithDleBytesComesBackWhole() {
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			// The cast cycles through all 256 byte values, because 3000 exceeds 256, so the DLE
			// byte occurs many times in the data.
			data[i] = (byte) i;
		}
		// With parts of 1024, the 3000 bytes must span more than two parts, so at least one part
		// is neither first nor last.
		List<Frame> parts = new Frame(Code.ReceiveResponse, data, Status.EFT_SUCCESS, Type.SingleFrame).prepare(1024);
		assertTrue(parts.size() > 2);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		for (Frame part : parts) {
			wire.writeBytes(part.encapsulate());
		}
		feed(wire.toByteArray());

		// Each part comes back as its own event, and the first part carries the code, the status
		// and the full data length as its validation length.
		assertEquals(parts.size(), frames.size());
		assertEquals(Code.ReceiveResponse, frames.get(0).getCode());
		assertEquals(Status.EFT_SUCCESS, frames.get(0).getStatus());
		assertEquals(data.length, frames.get(0).getValidationLength());
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (int i = 0; i < frames.size(); i++) {
			assertEquals(EftEvent.Type.FrameReceived, types.get(i));
			// Every part but the last is flagged multipart.
			assertEquals(i < frames.size() - 1, frames.get(i).isMultipart());
			joined.writeBytes(frames.get(i).getData());
		}
		assertArrayEquals(data, joined.toByteArray());
	}

	@Test
	public void controlMessagesAndABadChecksumAreReported() {
		byte[] frame = new Frame(Code.GetLogInfoRequest, "log".getBytes(StandardCharsets.UTF_8)).prepare(1024).get(0).encapsulate();
		// Flipping one bit of the frame's last byte spoils its checksum, while the control
		// sequences around it stay intact.
		frame[frame.length - 1] ^= 0x01;
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		wire.writeBytes(Frame.ControlCharacters.POSITIVE_ACK);
		wire.writeBytes(frame);
		wire.writeBytes(Frame.ControlCharacters.NEGATIVE_ACK);
		wire.writeBytes(Frame.ControlCharacters.SESSION_END);
		feed(wire.toByteArray());

		// Events must come out in wire order, and the faulty frame must not swallow the NACK that
		// follows it.
		assertEquals(Arrays.asList(EftEvent.Type.PositiveACKReceived, EftEvent.Type.FaultyFrameReceived,
				EftEvent.Type.NegativeACKReceived, EftEvent.Type.EndOfSessionReceived), types);
	}

	@Test
	public void aStatusValueWithNoEntryReadsAsUnknown() {
		// The status is looked up from its ASCII hex text.
		assertEquals(Status.EFT_USER_CANCELLED, Status.getStatus("0012".getBytes(StandardCharsets.US_ASCII)));
		// A code with no matching Status reads as Unknown rather than failing.
		assertEquals(Status.Unknown, Status.getStatus("00FF".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	public void aChallengeAnswerVerifiesOnlyUnderTheSameSecret() {
		byte[] challenge = Crypto.getRandomBytes(32);
		// The answer is built with the simulator's secret over a random 32-byte challenge, then
		// parsed back into its Mx and Zx fields.
		Frame answer = new Frame(Code.SharedSecretChallengeResponse,
				EftCommandParser.buildSharedSecretChallengeResponse(SimulatorJobsTest.SIMULATOR_SECRET, challenge));
		Map<String, Object> fields = EftCommandParser.parseSharedSecretChallengeResponse(answer);
		byte[] mx = (byte[]) fields.get(ParsingRule.Mx_INFO_DATA.getName());
		byte[] zx = (byte[]) fields.get(ParsingRule.Zx_INFO_DATA.getName());

		assertTrue(Crypto.verifyHmac(mx, challenge, zx, Util.hexToBytes(SimulatorJobsTest.SIMULATOR_SECRET)));
		// Changing either the secret or the challenge makes verification return false.
		assertFalse(Crypto.verifyHmac(mx, challenge, zx, Util.hexToBytes("01")));
		assertFalse(Crypto.verifyHmac(mx, Crypto.getRandomBytes(32), zx, Util.hexToBytes(SimulatorJobsTest.SIMULATOR_SECRET)));
	}

	@Test
	public void thePostmanWaitsForTheAckAndResendsAfterANack() {
		final List<byte[]> written = new CopyOnWriteArrayList<>();
		// Only I/O is overridden: write records each array, read returns -1, and open and close
		// report success, so the postman's own logic decides what is written.
		EftConnection link = new EftConnection(new Device("Reader", "reader", "", ConnectionMethod.SIMULATOR), Connection.Mode.Manual, null) {
			@Override
			public boolean open() {
				return true;
			}

			@Override
			public boolean close() {
				return true;
			}

			@Override
			public int read(byte[] bytes) {
				return -1;
			}

			@Override
			public boolean write(byte[] bytes) {
				written.add(bytes);
				return true;
			}

			@Override
			protected boolean isHandleValid() {
				return true;
			}

			@Override
			public void onConnect() {
			}

			@Override
			public void onDisconnect() {
			}
		};
		EftPostman postman = link.getPostman();
		postman.startThread();
		// Timer threads are counted before any frame is queued, so the wait after reset can show
		// that the postman's timers are gone.
		int timers = Recorder.threadsIn("java.util.TimerThread");
		try {
			// Both frames are queued at once, yet only the first may be written until an ACK.
			postman.addToWriteQueue(new Frame(Code.GetLogInfoRequest, Util.empty).prepare(1024));
			postman.addToWriteQueue(new Frame(Code.CommandRequest, "<getStatus></getStatus>".getBytes(StandardCharsets.UTF_8)).prepare(1024));
			awaitWrites(written, 1);

			// A NACK makes the postman write the same bytes again.
			postman.onEftEvent(EftEvent.Type.NegativeACKReceived, null);
			awaitWrites(written, 2);
			assertArrayEquals(written.get(0), written.get(1));

			// An ACK releases the second frame, whose bytes differ from the first.
			postman.onEftEvent(EftEvent.Type.PositiveACKReceived, null);
			awaitWrites(written, 3);
			assertFalse(Arrays.equals(written.get(0), written.get(2)));

			// The second frame's timers end with a reset, before a next transaction starts.
			postman.reset();
			Recorder.awaitThreadsIn("java.util.TimerThread", timers);
		} finally {
			// The postman and the link's reconnection thread are stopped in finally so their
			// threads cannot outlive a failing test.
			postman.stopThread();
			link.stopReconnectionThread();
		}
	}

	private static void awaitWrites(List<byte[]> written, int count) {
		// Spins for up to 5 s until the count is reached, then sleeps 100 ms so that any further
		// write still shows up in the exact-count check.
		long end = System.currentTimeMillis() + 5000;
		while (written.size() < count && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		assertEquals(count, written.size());
	}
}
