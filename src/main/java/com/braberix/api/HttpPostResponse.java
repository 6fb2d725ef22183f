package com.braberix.api;

/**
 * A host's answer to an HTTPS POST.
 */
class HttpPostResponse {
	private final int responseCode;
	private final String responseMessage;
	private final byte[] responseData;

	/**
	 * The data array is kept as given, not copied, so the caller must not change it afterwards.
	 */
	HttpPostResponse(int responseCode, String responseMessage, byte[] responseData) {
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.responseData = responseData;
	}

	int getResponseCode() {
		return responseCode;
	}

	String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * The body, or the error body when the code is an error.
	 */
	byte[] getResponseData() {
		return responseData;
	}
}
