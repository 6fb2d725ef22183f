package com.braberix.api;

import java.util.Map;

/**
 * Where the card reader is in its work, from its event info and initialisation answers.
 */
public class StatusInfo {
	private final String status;
	private final String message;
	private final boolean cancelAllowed;

	StatusInfo(Map<String, String> fields) {
		status = fields.get(EftCommandParser.STATUS);
		message = fields.get("StatusMessage");
		// parseBoolean gives false for a missing field or any text but "true", case ignored.
		cancelAllowed = Boolean.parseBoolean(fields.get("CancelAllowed"));
	}

	/**
	 * The reader's status code, such as EFT_WAITING_CARD.
	 */
	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Whether the reader lets the running transaction be cancelled.
	 */
	public boolean isCancelAllowed() {
		return cancelAllowed;
	}

	@Override
	public String toString() {
		// A missing status or message prints as "null".
		return status + " " + message;
	}
}
