/*
 * Holds a transaction's outcome, read from a flat map of the reader's text fields that are keyed
 * by the constants below. Util builds its FAILED maps with the same keys, and RemoteHostOperations
 * and SignatureRequest read fields by them. The constructor converts each field once through the
 * private helpers, so the getters only return stored values. Blank text becomes null, but text
 * that is not a valid enum name or number throws.
 */
package com.braberix.api;

import java.math.BigInteger;
import java.util.Map;

/**
 * The outcome of a transaction as the card reader reports it, or a FAILED result saying why there
 * is none.
 */
public class TransactionResult {
	/**
	 * Map keys, which are also the element names in the reader's result XML.
	 */
	static final String FINANCIAL_STATUS = "FinancialStatus";
	static final String TRANSACTION_TYPE = "TransactionType";
	static final String TOTAL_AMOUNT = "TotalAmount";
	static final String CURRENCY = "Currency";
	static final String VERIFICATION_METHOD = "VerificationMethod";
	static final String TRANSACTION_ID = "TransactionID";
	static final String ORIGINAL_TRANSACTION_ID = "OriginalTransactionID";
	static final String RECOVERED_TRANSACTION = "RecoveredTransaction";
	static final String BALANCE_AMOUNT = "BalanceAmount";
	static final String BALANCE_CURRENCY = "BalanceCurrency";
	static final String BALANCE_SIGN = "BalanceSign";
	static final String CARD_TOKEN = "CardToken";
	static final String MERCHANT_RECEIPT = "MerchantReceipt";
	static final String CUSTOMER_RECEIPT = "CustomerReceipt";
	static final String STATUS_MESSAGE = "StatusMessage";

	private final FinancialStatus financialStatus;
	private final TransactionType transactionType;
	private final BigInteger totalAmount;
	private final Currency currency;
	private final VerificationMethod verificationMethod;
	private final String transactionID;
	private final String originalTransactionID;
	private final boolean recoveredTransaction;
	private final Balance balance;
	private final String cardToken;
	private final String merchantReceipt;
	private final String customerReceipt;
	private final String statusMessage;

	/**
	 * Reads the fields of a reader's result; a field it lacks stays null (false, for the flag).
	 */
	TransactionResult(Map<String, String> fields) {
		// The enum fields need the exact constant name: "AUTHORISED" maps, while "authorised"
		// throws IllegalArgumentException.
		financialStatus = valueOf(FinancialStatus.class, fields.get(FINANCIAL_STATUS));
		transactionType = valueOf(TransactionType.class, fields.get(TRANSACTION_TYPE));
		totalAmount = number(fields.get(TOTAL_AMOUNT));
		currency = currency(fields.get(CURRENCY));
		verificationMethod = valueOf(VerificationMethod.class, fields.get(VERIFICATION_METHOD));
		transactionID = fields.get(TRANSACTION_ID);
		originalTransactionID = fields.get(ORIGINAL_TRANSACTION_ID);
		// parseBoolean gives true only for "true", in any case, so a missing field or any other
		// text gives false.
		recoveredTransaction = Boolean.parseBoolean(fields.get(RECOVERED_TRANSACTION));
		BigInteger balanceAmount = number(fields.get(BALANCE_AMOUNT));
		// A balance exists only when an amount is sent. Once an amount is there, the sign field
		// must be present and non-empty, because its first character is taken. For example,
		// BalanceAmount "2500" with BalanceSign "C" gives a Balance of 2500 with sign 'C'.
		balance = (balanceAmount == null) ? null
				: new Balance(balanceAmount, currency(fields.get(BALANCE_CURRENCY)), fields.get(BALANCE_SIGN).charAt(0));
		cardToken = fields.get(CARD_TOKEN);
		merchantReceipt = fields.get(MERCHANT_RECEIPT);
		customerReceipt = fields.get(CUSTOMER_RECEIPT);
		statusMessage = fields.get(STATUS_MESSAGE);
	}

	public FinancialStatus getFinancialStatus() {
		return financialStatus;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public BigInteger getTotalAmount() {
		return totalAmount;
	}

	public Currency getCurrency() {
		return currency;
	}

	public VerificationMethod getVerificationMethod() {
		return verificationMethod;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public String getOriginalTransactionID() {
		return originalTransactionID;
	}

	public boolean isRecoveredTransaction() {
		return recoveredTransaction;
	}

	/**
	 * The card's balance, or null when the reader sent none.
	 */
	public Balance getBalance() {
		return balance;
	}

	public String getCardToken() {
		return cardToken;
	}

	public String getMerchantReceipt() {
		return merchantReceipt;
	}

	public String getCustomerReceipt() {
		return customerReceipt;
	}

	/**
	 * The reader's message, or why the result failed.
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	@Override
	public String toString() {
		// The balance and the status message are left out when null; the other null fields print
		// as "null".
		return financialStatus + " " + transactionType + " " + totalAmount + " " + currency + " " + verificationMethod
				+ " id=" + transactionID + (balance == null ? "" : " balance=" + balance)
				+ (statusMessage == null ? "" : " (" + statusMessage + ")");
	}

	private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
		// Blank covers both null and whitespace-only text, and either gives null.
		return Util.isBlank(name) ? null : Enum.valueOf(type, name);
	}

	private static BigInteger number(String value) {
		// Whole numbers only: "1000" gives 1000, but "10.00" throws NumberFormatException.
		return Util.isBlank(value) ? null : new BigInteger(value);
	}

	/**
	 * The currency travels as its numeric code.
	 */
	private static Currency currency(String numericCode) {
		// The code is parsed as decimal, so "826" gives Currency.getCurrency(826) and "036" gives
		// getCurrency(36).
		return Util.isBlank(numericCode) ? null : Currency.getCurrency(Integer.parseInt(numericCode));
	}
}
