/*
 * Builds the frames the simulated card reader sends. Text frames are XML written by
 * Parser.mapToXML under a named root and encoded as UTF-8. Binary frames follow the field layouts
 * that EftCommandParser reads. Every frame here is a SingleFrame. The constants are built once at
 * class load. The Create methods build the frames that change per transaction, such as the
 * signature request and the financial result. fields() drops null values, so anything the
 * simulator lacks is left out of the XML altogether rather than sent empty.
 */
package com.braberix.api;

import static com.braberix.api.Frame.Status.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.braberix.api.Frame.Code;
import com.braberix.api.Frame.Status;
import com.braberix.api.Frame.Type;

/**
 * The frames the simulated card reader sends, in the layouts {@link EftCommandParser} reads.
 */
final class FrameHolder {
	/**
	 * Where the simulated reader asks the library to connect for its host; nothing is expected to
	 * listen there, so the host steps report errors and the transaction goes on.
	 */
	static final String HOST = "localhost";
	/**
	 * Sent as Port in the ConnectToHost frame.
	 */
	static final int HOST_PORT = 8443;
	/**
	 * In seconds; parseHostConnect multiplies it by 1000, giving the Device 5000 ms. It is also
	 * the 2-byte timeout that leads the SendRequest and ReceiveResponse data.
	 */
	private static final int HOST_TIMEOUT = 5;
	/**
	 * Sent as Timeout in every signature request.
	 */
	private static final int SIGNATURE_TIMEOUT = 60;

	/**
	 * The third argument becomes CancelAllowed; it is true only for the card, PIN and amount
	 * stages.
	 */
	static final Frame EventInfoAuthentication = eventInfo(EFT_SHARED_SECRET_AUTH, "Authenticating", false);
	static final Frame EventInfoWaitingForCard = eventInfo(EFT_WAITING_CARD, "Insert, swipe or tap card", true);
	static final Frame EventInfoWaitingForPin = eventInfo(EFT_PIN_INPUT, "Enter PIN", true);
	static final Frame EventInfoPinVerified = eventInfo(EFT_PIN_INPUT_COMPLETED, "PIN entered", false);
	static final Frame EventInfoAmountValidation = eventInfo(EFT_AMOUNT_VALIDATION, "Confirm amount", true);
	static final Frame EventInfoConnectingToHost = eventInfo(EFT_WAITING_HOST_CONNECT, "Connecting to host", false);
	static final Frame EventInfoSendingData = eventInfo(EFT_WAITING_HOST_SEND, "Sending to host", false);
	static final Frame EventInfoWaitingData = eventInfo(EFT_WAITING_HOST_RECEIVE, "Waiting for host", false);
	static final Frame EventInfoDisconnecting = eventInfo(EFT_WAITING_HOST_DISCONNECT, "Disconnecting from host", false);
	static final Frame EventInfoWaitingForSignature = eventInfo(EFT_WAITING_SIGNATURE, "Waiting for signature", false);

	/**
	 * TransactionResultPending false tells the library there is no earlier result left to collect.
	 */
	static final Frame InitResponse = text(Code.InitialisationResponse, EFT_SUCCESS, "InitialisationResponse",
			fields("StatusMessage", "Simulator ready", "COMM_BUFFER_SIZE", 1024, "TransactionResultPending", false));
	/**
	 * Carries no data, only the success status.
	 */
	static final Frame SetLogLevelResponse = new Frame(Code.SetLogLevelResponse, Util.empty, EFT_SUCCESS, Type.SingleFrame);
	static final Frame LogInfoResponse = new Frame(Code.GetLogInfoResponse,
			"Simulated card reader log: all transactions completed.".getBytes(StandardCharsets.UTF_8), EFT_SUCCESS, Type.SingleFrame);
	static final Frame CommandResponse = text(Code.CommandResponse, EFT_SUCCESS, "getStatusResponse",
			fields("StatusMessage", "Success", "SerialNumber", "SIM-0001", "ApplicationVersion", "1.0",
					"BatteryStatus", "100", "BluetoothName", "Simulator"));

	/**
	 * Frames the reader sends as requests carry status Unknown, while its answers carry
	 * EFT_SUCCESS or, for event info, the stage reached.
	 */
	static final Frame ConnectToHost = text(Code.ConnectRequest, Status.Unknown, "ConnectRequest",
			fields("Host", HOST, "Port", HOST_PORT, "Timeout", HOST_TIMEOUT));
	/**
	 * Built once, so every sale sends the same 37 bytes.
	 */
	static final Frame SendRequest = new Frame(Code.SendRequest, hostSendData(), Status.Unknown, Type.SingleFrame);
	/**
	 * The data is only the 2-byte timeout, which is all parseHostReceive reads.
	 */
	static final Frame ReceiveResponse = new Frame(Code.ReceiveRequest, Util.intToBinary(HOST_TIMEOUT, 2), Status.Unknown, Type.SingleFrame);
	/**
	 * No data; the frame code alone carries the request.
	 */
	static final Frame Disconnect = new Frame(Code.DisconnectRequest, Util.empty, Status.Unknown, Type.SingleFrame);

	/**
	 * A sale answer with no data and the EFT_SHARED_SECRET_INVALID status.
	 */
	static final Frame InvalidSharedSecretResponse = new Frame(Code.SaleResponse, Util.empty, EFT_SHARED_SECRET_INVALID, Type.SingleFrame);

	private FrameHolder() {
	}

	/**
	 * The random number is led by its length in 2 bytes, the layout
	 * parseSharedSecretChallengeRequest reads.
	 */
	static Frame CreateSharedSecretChallenge(byte[] randomNumber) {
		return new Frame(Code.SharedSecretChallengeRequest, EftCommandParser.buildSharedSecretChallengeRequest(randomNumber),
				Status.Unknown, Type.SingleFrame);
	}

	/**
	 * Carries the Timeout and a merchant receipt that ends with the request to sign.
	 */
	static Frame CreateSignatureRequest(int amount, TransactionType type, Currency currency) {
		return text(Code.SignatureRequiredRequest, Status.Unknown, "SignatureRequiredRequest",
				fields("Timeout", SIGNATURE_TIMEOUT, TransactionResult.MERCHANT_RECEIPT,
						receipt("MERCHANT COPY", amount, type, currency, "PLEASE SIGN BELOW")));
	}

	/**
	 * The code follows the type: the answer to a sale, refund or reversal, or to a financial
	 * initialisation when the type is UNDEFINED. Values the simulator lacks are left out.
	 */
	static Frame CreateFinancialResult(int amount, String originalTransactionId, TransactionType type, Currency currency,
			FinancialStatus status, VerificationMethod verification, boolean recovered, boolean includeBalance) {
		// Any type not tested below, UNDEFINED among them, keeps this code.
		Code code = Code.FinancialInitialisationResponse;
		if (type == TransactionType.SALE) {
			code = Code.SaleResponse;
		} else if (type == TransactionType.REFUND) {
			code = Code.RefundResponse;
		} else if (type == TransactionType.VOID_SALE) {
			code = Code.SaleReversalResponse;
		} else if (type == TransactionType.VOID_REFUND) {
			code = Code.RefundReversalResponse;
		}
		// The amount is written as given, for example 950 for the example's 9.50 GBP sale. The
		// currency becomes its four-digit code, such as "0826". Each call draws a new random
		// transaction id.
		Map<String, Object> result = fields(TransactionResult.FINANCIAL_STATUS, status,
				TransactionResult.TRANSACTION_TYPE, type,
				TransactionResult.TOTAL_AMOUNT, amount,
				TransactionResult.CURRENCY, currency == null ? null : currency.getSendableCurrencyCode(),
				TransactionResult.VERIFICATION_METHOD, verification,
				TransactionResult.TRANSACTION_ID, UUID.randomUUID().toString(),
				TransactionResult.ORIGINAL_TRANSACTION_ID, Util.isBlank(originalTransactionId) ? null : originalTransactionId,
				TransactionResult.RECOVERED_TRANSACTION, recovered);
		// The balance is always 10000 with sign 'C', in the transaction's currency.
		if (includeBalance) {
			result.putAll(fields(TransactionResult.BALANCE_AMOUNT, 10000,
					TransactionResult.BALANCE_CURRENCY, currency == null ? null : currency.getSendableCurrencyCode(),
					TransactionResult.BALANCE_SIGN, 'C'));
		}
		// Both receipts end with the status name, for example AUTHORISED.
		result.put(TransactionResult.MERCHANT_RECEIPT, receipt("MERCHANT COPY", amount, type, currency, String.valueOf(status)));
		result.put(TransactionResult.CUSTOMER_RECEIPT, receipt("CUSTOMER COPY", amount, type, currency, String.valueOf(status)));
		return text(code, EFT_SUCCESS, "FinancialTransactionResponse", result);
	}

	/**
	 * Every event info frame has the same root element; only the status, the message and
	 * CancelAllowed differ.
	 */
	private static Frame eventInfo(Status status, String message, boolean cancelAllowed) {
		return text(Code.EventInfoResponse, status, "EventInfoResponse",
				fields("StatusMessage", message, "CancelAllowed", cancelAllowed));
	}

	private static Frame text(Code code, Status status, String root, Map<String, Object> fields) {
		// The XML is encoded as UTF-8, which parseText decodes again.
		return new Frame(code, Parser.mapToXML(root, fields).getBytes(StandardCharsets.UTF_8), status, Type.SingleFrame);
	}

	/**
	 * Pairs of key and value, leaving out the null values.
	 */
	private static Map<String, Object> fields(Object... keysAndValues) {
		// A LinkedHashMap keeps the elements in the order the arguments give them.
		Map<String, Object> fields = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// A null value drops its key too; with a null currency, for example, CURRENCY is left
			// out.
			if (keysAndValues[i + 1] != null) {
				fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		return fields;
	}

	private static String receipt(String copy, int amount, TransactionType type, Currency currency, String footer) {
		// The amount is printed unscaled, so a GBP sale reads "SIMULATED CARD READER", "MERCHANT
		// COPY", then the type's string form followed by "950 GBP", then the footer, one per line.
		return "SIMULATED CARD READER\n" + copy + "\n" + type + " " + amount + " " + currency + "\n" + footer;
	}

	/**
	 * The layout parseHostSend reads: a 2-byte timeout, a 4-byte length, then the data.
	 */
	private static byte[] hostSendData() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// intToBinary(5, 2) gives the two bytes 00 05.
		stream.write(Util.intToBinary(HOST_TIMEOUT, 2), 0, 2);
		// The text is 31 bytes, so the field takes 4 + 31 bytes and the frame data totals 37.
		EftCommandParser.writeField(stream, "SIMULATED AUTHORISATION REQUEST".getBytes(StandardCharsets.UTF_8), 4);
		return stream.toByteArray();
	}
}
