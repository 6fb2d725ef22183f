package com.braberix.api;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Frame checksums and the shared secret's HMAC.
 */
final class Crypto {
	/**
	 * One generator for all random bytes; SecureRandom may be shared across threads.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private Crypto() {
	}

	/**
	 * The answer to a shared secret challenge: mx, and zx, the HMAC over it.
	 */
	static final class SecretHolder {
		final byte[] mx;
		final byte[] zx;

		SecretHolder(byte[] mx, byte[] zx) {
			this.mx = mx;
			this.zx = zx;
		}
	}

	/**
	 * CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) over data[from, to).
	 */
	static int crc(byte[] data, int from, int to) {
		// Starts at 0xFFFF, which an empty range returns. The ASCII bytes "123456789" give 0x29B1.
		int crc = 0xFFFF;
		for (int i = from; i < to; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			// Keeps the register to 16 bits; the shifts above carry bits past bit 15.
			crc &= 0xFFFF;
		}
		return crc;
	}

	/**
	 * The two checksum bytes, high byte first.
	 */
	static byte[] processCrc(int crc) {
		return Util.intToBinary(crc, 2);
	}

	static int getCrc(byte[] checksum) {
		return Util.binaryToInt(checksum);
	}

	static byte[] getRandomBytes(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/**
	 * HMAC-SHA256 under key over first followed by second.
	 */
	static byte[] hmac(byte[] key, byte[] first, byte[] second) {
		try {
			// A new Mac on every call, since a Mac instance is not thread-safe.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			mac.update(first);
			mac.update(second);
			return mac.doFinal();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to compute the HMAC: " + e.getMessage(), e);
		}
	}

	/**
	 * True when HMAC-SHA256(key, second followed by first) equals expected.
	 */
	static boolean verifyHmac(byte[] first, byte[] second, byte[] expected, byte[] key) {
		// The operands reach hmac swapped, so verifyHmac(mx, challenge, zx, key) checks the zx
		// built over challenge then mx.
		return MessageDigest.isEqual(hmac(key, second, first), expected);
	}
}
