package com.braberix.api;

import java.util.Map;

/**
 * A link from the library to the card reader's payment host.
 */
abstract class InternetConnection extends Connection {

	public InternetConnection(Device device, Mode mode) {
		super(device, mode);
	}

	public abstract void setReadTimeout(int timeout);

	public abstract void setWriteTimeout(int timeout);

	/**
	 * Host links carry raw bytes, not card reader commands.
	 */
	@Override
	public boolean enqueue(Frame.Code code, Map<String, Object> parameterMap) {
		// Always refuses, so a card reader command sent down a host link is dropped and reported
		// false.
		return false;
	}
}
