package com.braberix.api;

/**
 * Wire formats of the fields the codec reads as text.
 */
enum Formats {
	/** Text. */
	ALPHA
}
