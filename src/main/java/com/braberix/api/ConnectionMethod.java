/*
 * How the library reaches a card reader; the example uses SIMULATOR.
 */
package com.braberix.api;

public enum ConnectionMethod {
	BLUETOOTH,
	SIMULATOR,
	HTTPS
}
