/*
 * Holds the card reader's status answer, copied once from a parsed field map at construction; a
 * key missing from that map leaves its getter returning null.
 */
package com.braberix.api;

import java.util.Map;

/**
 * The card reader's answer to a status or Bluetooth name request.
 */
public class DeviceStatus {
	private final String statusMessage;
	private final String serialNumber;
	private final String applicationVersion;
	private final String batteryStatus;
	private final String bluetoothName;

	/**
	 * Keys are matched exactly, so a field named in any other case is not picked up.
	 */
	DeviceStatus(Map<String, String> fields) {
		statusMessage = fields.get("StatusMessage");
		serialNumber = fields.get("SerialNumber");
		applicationVersion = fields.get("ApplicationVersion");
		batteryStatus = fields.get("BatteryStatus");
		bluetoothName = fields.get("BluetoothName");
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public String getBatteryStatus() {
		return batteryStatus;
	}

	public String getBluetoothName() {
		return bluetoothName;
	}

	@Override
	public String toString() {
		// Joins three fields with spaces; a missing field appears as "null".
		return statusMessage + " " + serialNumber + " " + bluetoothName;
	}
}
