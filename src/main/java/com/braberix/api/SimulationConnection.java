package com.braberix.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A connection whose other end is the library's simulated card reader: what the library writes is
 * read by {@link FrameReader}, answered by {@link FrameHandler} and handed back by
 * {@link FrameSender}.
 */
final class SimulationConnection extends EftConnection {
	private final FrameReader frameReader = new FrameReader();
	private final FrameHandler frameHandler;
	private final FrameSender frameSender = new FrameSender();
	/**
	 * Holds the rest of the package being handed out; read takes a new package only when this is
	 * empty.
	 */
	private ByteArrayInputStream outgoing = new ByteArrayInputStream(Util.empty);
	private boolean open;
	/**
	 * True after a part that more parts follow, whose header only the first part carries.
	 */
	private boolean inMultipartMessage;
	private boolean sendNextPackage;
	private boolean resendLastPackage;

	public SimulationConnection(Device device, Mode mode) {
		super(device, mode, new InternetConnectionFactory() {
			@Override
			public InternetConnection getInternetConnection(Device targetDevice) {
				return new BureauConnection(targetDevice);
			}
		});
		frameHandler = new FrameHandler(this);
	}

	@Override
	public synchronized boolean open() {
		if (isConnected()) {
			Logger.Log(LogLevel.Info, "Already connected.");
		} else {
			// Steps through Connecting to Initializing; Connected follows with the first read.
			setConnectionStatus(ConnectionStatus.Connecting);
			open = true;
			setConnectionStatus(ConnectionStatus.Initializing);
		}
		return true;
	}

	@Override
	public synchronized boolean close() {
		// Only a live link announces Disconnecting and then Disconnected; closing an idle one
		// changes no status.
		if (connectionStatus != ConnectionStatus.Disconnected && connectionStatus != ConnectionStatus.NotConfigured) {
			setConnectionStatus(ConnectionStatus.Disconnecting);
		}
		open = false;
		frameHandler.ClearHandler();
		// Drains the queued answers so none is handed out after a reopen.
		while (frameSender.HasNextPackage()) {
			frameSender.GetNextPackage();
		}
		outgoing = new ByteArrayInputStream(Util.empty);
		inMultipartMessage = false;
		if (connectionStatus == ConnectionStatus.Disconnecting) {
			setConnectionStatus(ConnectionStatus.Disconnected);
		}
		return true;
	}

	/**
	 * Takes one package: an ACK, NACK or end of session, or one part of a frame.
	 */
	@Override
	public synchronized boolean write(byte[] bytes) throws IOException {
		if (!isConnected()) throw new IOException("Connection has been broken");
		switch (frameReader.DetermineMessageType(bytes)) {
			case Ack:
				// The library ACKed the last package, so the next queued one may go out.
				sendNextPackage = true;
				break;
			case Nack:
				resendLastPackage = true;
				break;
			case SessionEnd:
				frameHandler.ClearHandler();
				inMultipartMessage = false;
				break;
			case PartialFrame:
				receivePart(bytes, true);
				break;
			case EndFrame:
				receivePart(bytes, false);
				break;
		}
		return true;
	}

	private void receivePart(byte[] bytes, boolean moreParts) {
		// Only the first part of a message carries a header, so the check is told whether to
		// expect one.
		if (!frameReader.ValidateChecksum(bytes, !inMultipartMessage)) {
			frameSender.sendNack = true;
			return;
		}
		frameSender.sendAck = true;
		frameHandler.AppendData(frameReader.GetFrame());
		inMultipartMessage = moreParts;
		if (inMultipartMessage) {
			return;
		}
		try {
			// Answers only once the whole message is in; on a length mismatch the parts were ACKed
			// but no answer comes.
			if (frameHandler.ValidateLength()) {
				frameSender.addResponse(frameHandler.GenerateResponse());
				sendNextPackage = true;
			} else {
				Logger.Log(LogLevel.Debug, "Simulator: the message's length does not match its data");
			}
		} catch (RuntimeException e) {
			Logger.Log(LogLevel.Info, "Simulator: no answer for the message. " + e.getMessage());
		} finally {
			// Cleared on every outcome so the next message starts from an empty buffer.
			frameHandler.ClearHandler();
		}
	}

	/**
	 * Hands out the pending ACK or NACK first, then the package the library's answer asks for;
	 * -1 when there is nothing to send.
	 */
	@Override
	public synchronized int read(byte[] bytes) throws IOException {
		if (!isConnected()) throw new IOException("Connection has been broken");
		if (outgoing.available() == 0) {
			byte[] next = nextPackage();
			if (next == null) return -1;
			outgoing = new ByteArrayInputStream(next);
		}
		if (connectionStatus == ConnectionStatus.Initializing) setConnectionStatus(ConnectionStatus.Connected);
		// May give fewer bytes than the package holds; the rest comes on the next calls, before
		// any new package.
		return outgoing.read(bytes, 0, bytes.length);
	}

	private byte[] nextPackage() {
		// This order is the priority: an ACK or NACK always goes before a resent or an answer
		// package.
		if (frameSender.sendAck) {
			return frameSender.SendAck();
		}
		if (frameSender.sendNack) {
			return frameSender.SendNack();
		}
		if (resendLastPackage) {
			resendLastPackage = false;
			return frameSender.GetLastPackage();
		}
		// An answer package goes out only after the library ACKs the previous one, one package per
		// ACK.
		if (sendNextPackage && frameSender.HasNextPackage()) {
			sendNextPackage = false;
			return frameSender.GetNextPackage();
		}
		return null;
	}

	@Override
	protected synchronized boolean isHandleValid() {
		return open;
	}

	@Override
	public void onConnect() {
	}

	@Override
	public void onDisconnect() {
	}
}
