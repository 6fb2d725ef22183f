/*
 * Creates TLS sockets from the platform's default SSL context and restricts each one to TLSv1.2
 * and TLSv1.3. Each of the four createSocket overloads fetches the default socket factory again,
 * creates the socket through it, and then sets the enabled protocols before returning it.
 */
package com.braberix.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * TLS sockets from the platform's default SSL context, with TLS 1.2 and 1.3 enabled.
 */
final class BraberixTLSSocketFactory extends SocketFactory {
	/**
	 * These replace the socket's whole enabled list, so any other protocol the platform enables is
	 * switched off.
	 */
	private static final String[] PROTOCOLS = {"TLSv1.2", "TLSv1.3"};

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableProtocols(factory().createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableProtocols(factory().createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableProtocols(factory().createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableProtocols(factory().createSocket(address, port, localAddress, localPort));
	}

	/**
	 * A missing TLS algorithm becomes an IOException, the same checked exception callers already
	 * handle from a failed connect.
	 */
	private static SocketFactory factory() throws IOException {
		try {
			return SSLContext.getDefault().getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("No TLS available: " + e.getMessage(), e);
		}
	}

	/**
	 * The protocols are set before the socket is handed back, so before any read or write can
	 * start the handshake.
	 */
	private static Socket enableProtocols(Socket socket) {
		((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
		return socket;
	}
}
