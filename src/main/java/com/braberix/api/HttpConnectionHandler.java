/*
 * Sends a byte body as an HTTP POST and reads the host's answer in two calls. postToUrl writes the
 * body and returns the still-open connection, and readResponse then reads the code, message and
 * body from it. The caller disconnects afterwards, as RemoteHostOperations does in its finally
 * block.
 */
package com.braberix.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs to a host and reads its answer.
 */
final class HttpConnectionHandler {
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 30000;

	private HttpConnectionHandler() {
	}

	/**
	 * POSTs the body and returns the connection, ready for {@link #readResponse}.
	 */
	static HttpURLConnection postToUrl(String url, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setDoOutput(true);
		// The body goes out with a Content-Length of body.length instead of being buffered first.
		connection.setFixedLengthStreamingMode(body.length);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		return connection;
	}

	static HttpPostResponse readResponse(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		// Codes of 400 and up carry their body on the error stream, which can be null, so the read
		// below is guarded.
		InputStream in = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream stream = in) {
				byte[] buffer = new byte[1024];
				for (int read; (read = stream.read(buffer)) > 0; ) {
					data.write(buffer, 0, read);
				}
			}
		}
		return new HttpPostResponse(code, connection.getResponseMessage(), data.toByteArray());
	}
}
