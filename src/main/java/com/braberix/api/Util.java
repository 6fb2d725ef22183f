package com.braberix.api;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Byte and text conversions shared by the codec.
 */
final class Util {
	/**
	 * One shared zero-length array, used for empty streams and empty frame data; it must never be
	 * written to.
	 */
	static final byte[] empty = new byte[0];

	private Util() {
	}

	static boolean isBlank(String value) {
		// Whitespace-only text counts as blank, as does null.
		return value == null || value.trim().isEmpty();
	}

	static boolean isNotBlank(String value) {
		return !isBlank(value);
	}

	/**
	 * A mutable map holding the value under "data"; callers may add more keys.
	 */
	static Map<String, Object> simpleDataMap(Object data) {
		Map<String, Object> map = new HashMap<>();
		map.put("data", data);
		return map;
	}

	/**
	 * Big-endian, in exactly length bytes: 300 in 2 bytes is 01 2C.
	 */
	static byte[] intToBinary(int value, int length) {
		byte[] bytes = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			bytes[i] = (byte) value;
			// Unsigned shift so a negative value brings in zero bits; bytes above length are
			// dropped: 300 in 1 byte is 2C.
			value >>>= 8;
		}
		return bytes;
	}

	static int binaryToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			// The mask keeps a byte's sign out of the high bits: FF adds 255, not -1.
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * Packed BCD, two digits a byte, in exactly length bytes: 826 in 2 bytes is 08 26.
	 */
	static byte[] longToBcd(long value, int length) {
		byte[] bytes = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			// Fills from the last byte, low digit in the low nibble; digits beyond twice the
			// length are dropped.
			int low = (int) (value % 10);
			value /= 10;
			int high = (int) (value % 10);
			value /= 10;
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	static long bcdToLong(byte[] bytes) {
		long value = 0;
		for (byte b : bytes) {
			// Each byte adds two decimal digits: 08 26 gives 0 × 100 + 8 = 8, then 8 × 100 + 26 =
			// 826.
			value = value * 100 + ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
		}
		return value;
	}

	static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Hex text must have an even length");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Upper and lower case digits both parse; a pair that is not hex throws
			// NumberFormatException.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	static String bytesToHexString(byte[] bytes) {
		return bytesToHexString(bytes, 0, bytes.length);
	}

	static String bytesToHexString(byte[] bytes, int offset, int length) {
		StringBuilder hex = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			// Upper case, two digits a byte: 0x0A gives "0A".
			hex.append(String.format("%02X", bytes[i]));
		}
		return hex.toString();
	}

	/**
	 * Reads length bytes and gives them as text in the given format; ALPHA is the only one read.
	 */
	static String readFromStream(ByteArrayInputStream stream, int length, Formats format) {
		byte[] bytes = new byte[length];
		// A short stream, or one already at its end (-1), throws rather than giving padded text.
		int read = (length == 0) ? 0 : stream.read(bytes, 0, length);
		if (read < length) {
			throw new IllegalArgumentException("Expected " + length + " bytes but found " + Math.max(read, 0));
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Reads the length field as {@link Frame} writes it, ASCII hex digits ("00012C" is 300); the
	 * all-zero field of a multipart continuation gives 0.
	 */
	static int asciiBytesToInt(byte[] bytes) {
		String digits = new String(bytes, StandardCharsets.US_ASCII).trim();
		// A field of spaces or NUL bytes trims to empty and reads as 0; a field of zero digits
		// parses to 0.
		return digits.isEmpty() ? 0 : Integer.parseInt(digits, 16);
	}

	static Map<String, String> InvalidFinResponse() {
		return failedResult("The card reader's financial response could not be read.");
	}

	static Map<String, String> tamperedCardReader() {
		return failedResult("The card reader failed our shared secret challenge: it may have been tampered with.");
	}

	static Map<String, String> InvalidSSResult() {
		return failedResult("The card reader did not accept our shared secret: the shared secret is invalid.");
	}

	private static Map<String, String> failedResult(String reason) {
		Map<String, String> result = new HashMap<>();
		// Each call gives a new mutable map holding only these two fields.
		result.put(TransactionResult.FINANCIAL_STATUS, FinancialStatus.FAILED.name());
		result.put(TransactionResult.STATUS_MESSAGE, reason);
		return result;
	}
}
