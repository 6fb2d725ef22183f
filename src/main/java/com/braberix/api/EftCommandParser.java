package com.braberix.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the data of the frames the library sends and reads the data of those the card reader
 * sends. Binary fields are big-endian; a variable field is led by its length. Text messages are
 * the flat XML of {@link Parser}, and the frame's status is added to their map under "Status".
 */
final class EftCommandParser {
	/**
	 * parseText puts the frame status under this key last, so an XML field named Status is
	 * overwritten.
	 */
	static final String STATUS = "Status";

	private EftCommandParser() {
	}

	/**
	 * Currency code in 2 BCD bytes, amount in 4 binary bytes, the original transaction id led by 2
	 * length bytes, then any other parameters as XML.
	 *
	 * @throws IllegalArgumentException when the amount or currency is missing or not a number
	 */
	static byte[] buildTransactionRequest(Map<?, ?> parameters) {
		// Copied with String keys so the three fixed fields can be taken out and the rest written
		// in the input's iteration order.
		Map<String, Object> others = new LinkedHashMap<>();
		if (parameters != null) {
			for (Map.Entry<?, ?> parameter : parameters.entrySet()) {
				others.put(String.valueOf(parameter.getKey()), parameter.getValue());
			}
		}
		// Removed so they are not repeated in the trailing XML.
		Object amount = others.remove(ParsingRule.TRANS_AMOUNT.getName());
		Object currency = others.remove(ParsingRule.CURRENCY_CODE.getName());
		Object originalId = others.remove(ParsingRule.ORIG_TRANS_ID.getName());
		// The original id is optional; without it a zero length and no bytes are written.
		if (amount == null || currency == null) {
			throw new IllegalArgumentException("A transaction needs an amount and a currency.");
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// A currency such as "0826" becomes two BCD bytes. Non-numeric text throws
		// NumberFormatException, which is an IllegalArgumentException.
		write(stream, Util.longToBcd(Long.parseLong(currency.toString()), 2));
		// Parsed as an int, so "9.50" or 2147483648 throws; 950 gives four binary bytes.
		write(stream, Util.intToBinary(Integer.parseInt(amount.toString()), 4));
		writeField(stream, text(originalId == null ? "" : originalId.toString()), 2);
		// With no other parameters the data ends after the id field.
		if (!others.isEmpty()) {
			write(stream, text(Parser.mapToXML("Parameters", others)));
		}
		// With only amount and currency the data is 8 bytes: 2 currency, 4 amount and 2 zero
		// length bytes.
		return stream.toByteArray();
	}

	/**
	 * The random number led by 2 length bytes; the reader's challenge and ours share the layout.
	 */
	static byte[] buildSharedSecretChallengeRequest(byte[] randomNumber) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		writeField(stream, randomNumber, 2);
		return stream.toByteArray();
	}

	static byte[] parseSharedSecretChallengeRequest(Frame frame) {
		return readField(stream(frame), 2);
	}

	/**
	 * Answers the reader's challenge: a fresh 32-byte mx and zx = HMAC(sharedSecret, challenge
	 * followed by mx), each led by 2 length bytes.
	 */
	static byte[] buildSharedSecretChallengeResponse(String sharedSecret, byte[] challenge) {
		// A fresh mx on every call, so two answers to the same challenge differ.
		byte[] mx = Crypto.getRandomBytes(32);
		// The HMAC covers the challenge, then mx; Crypto.verifyHmac checks this same order.
		byte[] zx = Crypto.hmac(Util.hexToBytes(sharedSecret), challenge, mx);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		writeField(stream, mx, 2);
		writeField(stream, zx, 2);
		return stream.toByteArray();
	}

	/**
	 * Reads mx then zx, the order buildSharedSecretChallengeResponse writes them.
	 */
	static Map<String, Object> parseSharedSecretChallengeResponse(Frame frame) {
		ByteArrayInputStream stream = stream(frame);
		Map<String, Object> response = new HashMap<>();
		response.put(ParsingRule.Mx_INFO_DATA.getName(), readField(stream, 2));
		response.put(ParsingRule.Zx_INFO_DATA.getName(), readField(stream, 2));
		return response;
	}

	static byte[] buildInitRequest(String version, String bufferSize, boolean usePost) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("Version", version);
		fields.put("COMM_BUFFER_SIZE", bufferSize);
		fields.put("UsePost", usePost);
		return text(Parser.mapToXML("InitialisationRequest", fields));
	}

	static byte[] buildIdleStateRequest() {
		return Util.empty;
	}

	static byte[] buildCardTokenizationRequest(Map<String, ?> parameters) {
		return text(Parser.mapToXML("CardTokenizationRequest", parameters));
	}

	/**
	 * XML: Host, Port, and Timeout in seconds; the Device's timeout is in milliseconds.
	 */
	static Device parseHostConnect(Frame frame) {
		Map<String, String> fields = parseText(frame);
		// Timeout 5 gives 5000. A missing or non-numeric Timeout throws NumberFormatException; the
		// port stays text.
		return new Device("Host", fields.get("Host"), fields.get("Port"), ConnectionMethod.HTTPS,
				Integer.parseInt(fields.get("Timeout")) * 1000);
	}

	/**
	 * Timeout in seconds in 2 bytes, then the data led by 4 length bytes.
	 */
	static HostData parseHostSend(Frame frame) {
		ByteArrayInputStream stream = stream(frame);
		// FrameHolder.SendRequest uses this layout: 2 timeout bytes, then 31 text bytes led by 4
		// length bytes.
		int timeout = Util.binaryToInt(read(stream, 2));
		return new HostData(timeout, readField(stream, 4));
	}

	/**
	 * Timeout in seconds in 2 bytes.
	 */
	static HostData parseHostReceive(Frame frame) {
		return new HostData(Util.binaryToInt(read(stream(frame), 2)), Util.empty);
	}

	/**
	 * Timeout in seconds in 2 bytes, the host led by 2 length bytes, the port in 2 bytes, then the
	 * HTTP request led by 4 length bytes.
	 */
	static PostData parseHostPost(Frame frame) {
		ByteArrayInputStream stream = stream(frame);
		int timeout = Util.binaryToInt(read(stream, 2));
		String host = Util.readFromStream(stream, Util.binaryToInt(read(stream, 2)), Formats.ALPHA);
		int port = Util.binaryToInt(read(stream, 2));
		// The fields must be read in this order, since each read consumes the stream.
		return new PostData(timeout, readField(stream, 4), host, port);
	}

	static String parseLogResponse(Frame frame) {
		// Unlike the text responses, the log gets no Status entry.
		return new String(frame.getData(), StandardCharsets.UTF_8);
	}

	static Map<String, String> parseEventInfoResponse(Frame frame) {
		return parseText(frame);
	}

	static Map<String, String> parseSignatureRequest(Frame frame) {
		return parseText(frame);
	}

	static Map<String, String> parseInitialisationResponse(Frame frame) {
		return parseText(frame);
	}

	static Map<String, String> parseFinancialResponse(Frame frame) {
		return parseText(frame);
	}

	static Map<String, String> parseCardTokenizationResponse(Frame frame) {
		return parseText(frame);
	}

	private static Map<String, String> parseText(Frame frame) {
		String xml = new String(frame.getData(), StandardCharsets.UTF_8);
		// When Util.isBlank(xml) holds, the map holds only Status, so callers never get null.
		Map<String, String> fields = Util.isBlank(xml) ? new HashMap<String, String>() : Parser.xmlToMap(xml);
		fields.put(STATUS, frame.getStatus().name());
		return fields;
	}

	private static ByteArrayInputStream stream(Frame frame) {
		return new ByteArrayInputStream(frame.getData());
	}

	private static byte[] text(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	private static void write(ByteArrayOutputStream stream, byte[] bytes) {
		stream.write(bytes, 0, bytes.length);
	}

	/**
	 * Writes the data led by its length in lengthSize bytes.
	 */
	static void writeField(ByteArrayOutputStream stream, byte[] data, int lengthSize) {
		write(stream, Util.intToBinary(data.length, lengthSize));
		write(stream, data);
	}

	private static byte[] readField(ByteArrayInputStream stream, int lengthSize) {
		// A zero length gives an empty array without touching the stream.
		return read(stream, Util.binaryToInt(read(stream, lengthSize)));
	}

	private static byte[] read(ByteArrayInputStream stream, int length) {
		byte[] bytes = new byte[length];
		// Length 0 skips the read, since ByteArrayInputStream returns -1 at the end of data, which
		// would count as short; a positive count below length means the frame ended early.
		if (length > 0 && stream.read(bytes, 0, length) < length) {
			throw new IllegalArgumentException("The message is shorter than its fields.");
		}
		return bytes;
	}
}
