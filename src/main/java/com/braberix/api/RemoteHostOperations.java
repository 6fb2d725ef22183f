package com.braberix.api;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Requests the library sends to the payment host itself, not through the card reader.
 */
final class RemoteHostOperations {

	private RemoteHostOperations() {
	}

	/**
	 * POSTs the tip to {@link HapiManager.Settings#TipAdjustmentUrl}, signed with an HMAC of the
	 * tip and transaction id under the shared secret. The host's AUTHORISED or DECLINED is
	 * returned; any failure gives FAILED.
	 */
	static FinancialStatus sendTipAdjustmentRequest(BigDecimal tipAmount, String transactionId, String sharedSecret) {
		String url = HapiManager.Settings.TipAdjustmentUrl;
		if (Util.isBlank(url)) {
			Logger.Log(LogLevel.Info, "No tip adjustment URL set, use HapiManager.Settings.TipAdjustmentUrl");
			return FinancialStatus.FAILED;
		}
		HttpURLConnection connection = null;
		try {
			// toPlainString avoids exponent notation, so 1E+1 is sent as 10; the same text goes in
			// the request and in the HMAC.
			String tip = tipAmount.toPlainString();
			// The HMAC covers the tip with a colon and the transaction id; a secret of odd length
			// or with non-hex digits throws and gives FAILED.
			byte[] hmac = Crypto.hmac(Util.hexToBytes(sharedSecret), (tip + ":").getBytes(StandardCharsets.UTF_8),
					transactionId.getBytes(StandardCharsets.UTF_8));
			// LinkedHashMap keeps the elements in this order in the XML.
			Map<String, Object> request = new LinkedHashMap<>();
			request.put("TipAmount", tip);
			request.put("TransactionID", transactionId);
			request.put("Hmac", Util.bytesToHexString(hmac));
			connection = HttpConnectionHandler.postToUrl(url, Parser.mapToXML("TipAdjustmentRequest", request).getBytes(StandardCharsets.UTF_8));
			HttpPostResponse response = HttpConnectionHandler.readResponse(connection);
			// Only a 200 answer is parsed; any other code leaves the status null and the result
			// FAILED.
			String status = (response.getResponseCode() == HttpURLConnection.HTTP_OK)
					? Parser.xmlToMap(new String(response.getResponseData(), StandardCharsets.UTF_8)).get(TransactionResult.FINANCIAL_STATUS)
					: null;
			// Any status but these two, PENDING included if sent, gives FAILED.
			if (FinancialStatus.AUTHORISED.name().equals(status) || FinancialStatus.DECLINED.name().equals(status)) {
				return FinancialStatus.valueOf(status);
			}
			Logger.Log(LogLevel.Info, "The host did not answer the tip adjustment: " + response.getResponseCode() + " " + response.getResponseMessage());
		} catch (Exception e) {
			Logger.Log(LogLevel.Info, "Unable to send the tip adjustment: " + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return FinancialStatus.FAILED;
	}
}
