/*
 * Transaction kinds, matched by exact name against the reader's TransactionType field.
 */
package com.braberix.api;

public enum TransactionType {
	UNDEFINED,
	SALE,
	REFUND,
	VOID_SALE,
	VOID_REFUND
}
