/*
 * Link states given to Status listeners; EftConnection starts its threads on Initializing.
 */
package com.braberix.api;

public enum ConnectionStatus {
	NotConfigured,
	Connecting,
	Initializing,
	Connected,
	Disconnecting,
	Disconnected
}
