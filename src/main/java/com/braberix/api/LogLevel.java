package com.braberix.api;

/**
 * Levels from the least to the most detailed; the level is also sent to the card reader as one byte.
 */
public enum LogLevel {
	Info(0),
	Full(1),
	Debug(2);

	/**
	 * Logger compares these values, so a higher value must mean more detail.
	 */
	private final int level;

	LogLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
}
