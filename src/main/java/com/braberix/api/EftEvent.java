package com.braberix.api;

/**
 * Receives what {@link EftProtocolProcessor} finds in the bytes read from the card reader.
 */
interface EftEvent {
	/**
	 * What the processor found: a whole frame, a faulty one, an ACK or NAK, or end of session.
	 */
	enum Type {
		FrameReceived,
		FaultyFrameReceived,
		PositiveACKReceived,
		NegativeACKReceived,
		EndOfSessionReceived
	}

	void onEftEvent(Type type, Frame frame);
}
