package com.braberix.api;

/**
 * The card reader's request to POST to its host over HTTPS.
 */
class PostData {
	private final int timeout;
	private final byte[] data;
	private final String mainHost;
	private final int mainPort;

	/**
	 * @param timeout in seconds
	 * @param data    the HTTP request: header lines, a blank line, then the body
	 */
	PostData(int timeout, byte[] data, String mainHost, int mainPort) {
		// Seconds, unlike HttpConnectionHandler's millisecond timeout.
		this.timeout = timeout;
		// Kept as given, not copied.
		this.data = data;
		this.mainHost = mainHost;
		this.mainPort = mainPort;
	}

	int getTimeout() {
		return timeout;
	}

	byte[] getData() {
		return data;
	}

	String getMainHost() {
		return mainHost;
	}

	int getMainPort() {
		return mainPort;
	}
}
