package com.braberix.api;

import java.util.Map;

/**
 * The card reader's request to check the cardholder's signature on the receipt.
 */
public class SignatureRequest {
	private final int timeout;
	private final String merchantReceipt;

	SignatureRequest(Map<String, String> fields) {
		// A missing or non-numeric Timeout throws NumberFormatException, so no request is built.
		timeout = Integer.parseInt(fields.get("Timeout"));
		merchantReceipt = fields.get(TransactionResult.MERCHANT_RECEIPT);
	}

	/**
	 * Seconds the reader waits for the answer.
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * The receipt to sign.
	 */
	public String getMerchantReceipt() {
		return merchantReceipt;
	}
}
