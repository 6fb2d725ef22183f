package com.braberix.api;

/**
 * Wire formats of the codec's fields.
 */
enum Formats {
	/** Text. */
	ALPHA,
	/** Packed BCD, two digits a byte. */
	BCD,
	/** A big-endian unsigned number. */
	BINARY
}
