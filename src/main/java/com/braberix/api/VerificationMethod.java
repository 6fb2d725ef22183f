/*
 * How the cardholder was verified, read by exact name from the result.
 */
package com.braberix.api;

public enum VerificationMethod {
	UNDEFINED,
	SIGNATURE,
	PIN
}
