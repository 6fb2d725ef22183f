package com.braberix.api;

/**
 * Told by the {@link HardwareMonitor} when the link to a device comes up or goes down.
 */
interface HardwareListener {
	/**
	 * SimulationConnection implements both as empty methods.
	 */
	void onConnect();

	void onDisconnect();
}
