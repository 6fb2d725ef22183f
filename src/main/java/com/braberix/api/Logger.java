package com.braberix.api;

/**
 * Writes the library's lines at or under the set level to the Android log and to the
 * {@link Events.Log} listeners; more detailed lines are dropped.
 */
final class Logger {
	private static final String TAG = "Braberix";
	/**
	 * Volatile so a level set on one thread filters lines logged on other threads at once.
	 */
	private static volatile LogLevel logLevel = LogLevel.Info;

	static void setLogLevel(LogLevel level) {
		logLevel = level;
	}

	static void Log(String message) {
		// Plain lines count as Full, so the default Info level drops them.
		Log(LogLevel.Full, message);
	}

	static void Log(LogLevel level, String message) {
		if (level.getLevel() <= logLevel.getLevel()) {
			android.util.Log.i(TAG, message);
			EventHandler.getInstance().onMessageLogged(level, message);
		}
	}
}
