package com.braberix.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Listens for every kind of event through Hapi and keeps each in arrival order for the test to
 * await.
 */
class Recorder implements Events.Required, Events.Status, Events.Log, Events.PendingResults, Events.ReportResult {
	/**
	 * The queues are unbounded, so adding never blocks the library's listener threads.
	 */
	final BlockingQueue<SignatureRequest> signatures = new LinkedBlockingQueue<>();
	final BlockingQueue<TransactionResult> results = new LinkedBlockingQueue<>();
	final BlockingQueue<List<Device>> discoveries = new LinkedBlockingQueue<>();
	final BlockingQueue<ConnectionStatus> statuses = new LinkedBlockingQueue<>();
	final BlockingQueue<StatusInfo> transactionStatuses = new LinkedBlockingQueue<>();
	final BlockingQueue<String> deviceLogs = new LinkedBlockingQueue<>();
	final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
	final BlockingQueue<Device> pending = new LinkedBlockingQueue<>();
	final BlockingQueue<TransactionResult> recovered = new LinkedBlockingQueue<>();
	final BlockingQueue<Object[]> reports = new LinkedBlockingQueue<>();
	/** Whether every status so far came on a daemon thread. */
	volatile boolean onDaemonThreads = true;

	void register(Hapi hapi) {
		hapi.addRequiredEventHandler(this);
		hapi.addStatusNotificationEventHandler(this);
		hapi.addLogEventHandler(this);
		hapi.addPendingResultsEventHandler(this);
		hapi.addReportResultEventHandler(this);
	}

	void unregister(Hapi hapi) {
		hapi.removeRequiredEventHandler(this);
		hapi.removeStatusNotificationEventHandler(this);
		hapi.removeLogEventHandler(this);
		hapi.removePendingResultsEventHandler(this);
		hapi.removeReportResultEventHandler(this);
	}

	static <T> T next(BlockingQueue<T> queue) {
		try {
			T item = queue.poll(10, TimeUnit.SECONDS);
			// A null from poll means the 10 s ran out, which fails the test instead of returning
			// null.
			assertNotNull("no event came", item);
			return item;
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits, 10 s at most, until the library is out of its transaction with the device.
	 */
	static void awaitIdle(Device device) {
		long end = System.currentTimeMillis() + 10000;
		while (HapiManager.inTransaction(device) && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		assertFalse("the library stayed in a transaction", HapiManager.inTransaction(device));
	}

	/**
	 * How many live threads are running code of the class.
	 */
	static int threadsIn(String className) {
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// Threads are matched by the class names on their stacks, so an anonymous class is
				// named with its dollar suffix.
				if (frame.getClassName().equals(className)) {
					count++;
					// A thread counts once however often the class recurs on its stack.
					break;
				}
			}
		}
		return count;
	}

	/**
	 * Waits, 5 s at most, until no more than the given number of threads run code of the class.
	 */
	static void awaitThreadsIn(String className, int most) {
		long end = System.currentTimeMillis() + 5000;
		// Spins with yield rather than sleeping, so the wait ends as soon as the threads do.
		while (threadsIn(className) > most && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		assertTrue("threads of " + className + " were left running", threadsIn(className) <= most);
	}

	/**
	 * Skips other statuses until each wanted one has come, in any order: listeners are called on a
	 * pool.
	 */
	void awaitStatus(ConnectionStatus... wanted) {
		// EnumSet.copyOf throws IllegalArgumentException on an empty list, so at least one status
		// must be given; duplicates count once.
		Set<ConnectionStatus> missing = EnumSet.copyOf(Arrays.asList(wanted));
		while (!missing.isEmpty()) {
			// Skipped statuses are taken off the queue and lost to later waits.
			missing.remove(next(statuses));
		}
	}

	@Override
	public void signatureRequired(SignatureRequest request, Device device) {
		signatures.add(request);
	}

	@Override
	public void endOfTransaction(TransactionResult result, Device device) {
		results.add(result);
	}

	@Override
	public void deviceDiscoveryFinished(List<Device> devices) {
		discoveries.add(devices);
	}

	@Override
	public void connectionStatusChanged(ConnectionStatus status, Device device) {
		// One call on a non-daemon thread keeps the flag false for good.
		onDaemonThreads &= Thread.currentThread().isDaemon();
		statuses.add(status);
	}

	@Override
	public void currentTransactionStatus(StatusInfo info, Device device) {
		transactionStatuses.add(info);
	}

	@Override
	public void deviceLogsReady(String logs, Device device) {
		deviceLogs.add(logs);
	}

	@Override
	public void onMessageLogged(LogLevel level, String message) {
		messages.add(level + " " + message);
	}

	@Override
	public void pendingTransactionResult(Device device) {
		pending.add(device);
	}

	@Override
	public void transactionResultReady(TransactionResult transactionResult, Device device) {
		recovered.add(transactionResult);
	}

	@Override
	public void reportResult(TypeOfResult type, String report, DeviceStatus status, Device device) {
		// Kept as type, report, status; tests read the type at index 0 and the status at index 2.
		reports.add(new Object[] {type, report, status});
	}
}
