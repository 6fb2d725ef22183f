package com.braberix.api;

/**
 * Card reader parameters set with the set&lt;Name&gt; command.
 */
public enum DeviceParameter {
	/**
	 * The tag is the XML element name, bluetoothName, not the constant's name.
	 */
	BluetoothName("bluetoothName");

	private final String tag;

	DeviceParameter(String tag) {
		this.tag = tag;
	}

	/**
	 * The element that carries the value in the set&lt;Name&gt; command.
	 */
	public String tag() {
		return tag;
	}
}
