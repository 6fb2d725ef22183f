/*
 * Tags which kind of report a command response delivers.
 */
package com.braberix.api;

public enum TypeOfResult {
	EMVCONFIGURATION,
	STATUS,
	BLUETOOTHNAME
}
