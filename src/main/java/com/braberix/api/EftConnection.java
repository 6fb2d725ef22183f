package com.braberix.api;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * A link to a card reader that speaks the EFT protocol: a reading thread feeds what the reader
 * sends through the protocol processor to the postman, which writes our frames and hands the
 * reader's to the business logic.
 */
abstract class EftConnection extends Connection {
	/**
	 * Milliseconds the reading thread waits when nothing was read.
	 */
	private static final int READ_PAUSE = 5;

	private final EftPostman postman;
	private final EftBusinessLogic logic;
	private final EftProtocolProcessor protocolProcessor;
	/**
	 * Guards starting and stopping the threads; not the connection's own lock, which its reads and
	 * writes take, so a write waiting for it cannot block the postman's stop.
	 */
	private final Object threadLock = new Object();
	private Thread readingThread;
	/**
	 * Volatile because stopThread and the reading thread write it while readLoop checks it on
	 * every pass.
	 */
	private volatile boolean keepReading;
	/**
	 * Set by other threads and read in enqueue and stopWorking without a lock.
	 */
	private volatile boolean waitingForSignature;
	private volatile boolean cancelAllowed;

	public EftConnection(Device device, Mode mode, InternetConnectionFactory internetConnectionFactory) {
		super(device, mode);
		postman = new EftPostman(this);
		logic = new EftBusinessLogic(this, internetConnectionFactory);
		// Built after the postman, which it is handed.
		protocolProcessor = new EftProtocolProcessor(postman, getEncoding());
	}

	EftBusinessLogic getLogic() {
		return logic;
	}

	EftPostman getPostman() {
		return postman;
	}

	Charset getEncoding() {
		return device.getEncoding();
	}

	void setWaitingForSignature(boolean waitingForSignature) {
		this.waitingForSignature = waitingForSignature;
	}

	void setCancelAllowed(boolean cancelAllowed) {
		this.cancelAllowed = cancelAllowed;
	}

	/**
	 * Starts the threads and the init exchange when the link comes up, and stops the threads when
	 * it goes down.
	 */
	@Override
	protected void connectionStatusChanged(ConnectionStatus newStatus) {
		super.connectionStatusChanged(newStatus);
		if (newStatus == ConnectionStatus.Initializing) {
			// Threads start before init, so the answer to the init exchange can be read.
			startThreads();
			logic.init();
		} else if (newStatus == ConnectionStatus.Disconnected) {
			stopThreads();
		}
	}

	private void startThreads() {
		synchronized (threadLock) {
			// Reset before the reading thread starts, so it begins from a fresh state.
			protocolProcessor.resetState();
			postman.startThread();
			// A reading thread that is still alive is kept rather than started twice.
			if (readingThread == null || !readingThread.isAlive()) {
				keepReading = true;
				readingThread = new Thread(new Runnable() {
					@Override
					public void run() {
						readLoop();
					}
				}, "EftConnection reader");
				readingThread.start();
			}
		}
	}

	/**
	 * Runs once a link goes down, so the postman is asked to stop only once.
	 */
	private void stopThreads() {
		synchronized (threadLock) {
			// A second Disconnected finds null here and does nothing.
			if (readingThread != null) {
				readingThread = null;
				// Not joined: the thread ends at its next check of keepReading, after one read or
				// a 5 ms pause.
				stopThread();
				postman.stopThread();
			}
		}
	}

	private void readLoop() {
		byte[] buffer = new byte[1024];
		while (keepReading) {
			try {
				// A result of 0 or less counts as no data.
				int read = read(buffer);
				if (read > 0) {
					protocolProcessor.processRawData(buffer, read);
				} else {
					// The pause keeps an idle link from spinning the thread.
					Thread.sleep(READ_PAUSE);
				}
			} catch (IOException e) {
				// Only a link lost while reading asks for a reconnect, not one that is being closed.
				if (keepReading) {
					Logger.Log(LogLevel.Full, "Unable to read from the card reader: " + e.getMessage());
					// Cleared before reconnect so this thread stops reading the lost link.
					keepReading = false;
					reconnect();
				}
			} catch (InterruptedException e) {
				// An interrupt ends the loop without asking for a reconnect.
				keepReading = false;
			} catch (RuntimeException e) {
				Logger.Log(LogLevel.Debug, "Dropping unreadable data from the card reader: " + e.getMessage());
				// Drops the partial data and keeps reading instead of letting the exception end
				// the thread.
				protocolProcessor.resetState();
			}
		}
		Logger.Log(LogLevel.Full, "Reading thread stopped");
	}

	/**
	 * Stops the reading thread only; the postman calls it from its own writing thread.
	 */
	void stopThread() {
		keepReading = false;
	}

	/**
	 * Refused while a transaction runs that the reader does not let be cancelled.
	 */
	@Override
	public boolean stopWorking(boolean discardQueue) {
		if (postman.isInTransaction() && !cancelAllowed) {
			return false;
		}
		// Discarding the queue is optional; the logic is reset either way.
		if (discardQueue) {
			postman.reset();
		}
		logic.reset();
		return true;
	}

	@Override
	public void stopReconnectionThread() {
		reconnectionThread.interrupt();
	}

	@Override
	public boolean isCommunicating() {
		return postman.isInTransaction();
	}

	/**
	 * Refused while a transaction runs, except for the answer to a signature request.
	 */
	@Override
	public boolean enqueue(Frame.Code code, Map<String, Object> parameterMap) {
		// Only SignatureRequiredResponse, and only while waitingForSignature is set, gets through;
		// anything else is refused without queueing.
		if (postman.isInTransaction() && !(waitingForSignature && code == Frame.Code.SignatureRequiredResponse)) {
			return false;
		}
		return logic.handleFrame(code, parameterMap);
	}
}
