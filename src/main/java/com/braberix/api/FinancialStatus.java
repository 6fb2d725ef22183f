/*
 * Outcome of a financial transaction, as the simulator writes it into results.
 */
package com.braberix.api;

public enum FinancialStatus {
	AUTHORISED,
	DECLINED,
	PARTIALLY_APPROVED,
	FAILED
}
