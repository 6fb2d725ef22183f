/*
 * Groups the callback interfaces an app implements; the example passes Required to
 * HapiFactory.getAsyncInterface and adds Status through addStatusNotificationEventHandler.
 */
package com.braberix.api;

import java.util.List;

/**
 * The listener interfaces an app registers through {@link Hapi}.
 */
public interface Events {

	/**
	 * Events every app must handle.
	 */
	interface Required {
		/**
		 * The example answers this by calling signatureResult from inside the callback.
		 */
		void signatureRequired(SignatureRequest request, Device device);

		void endOfTransaction(TransactionResult result, Device device);

		void deviceDiscoveryFinished(List<Device> devices);
	}

	interface Status {
		void connectionStatusChanged(ConnectionStatus status, Device device);

		void currentTransactionStatus(StatusInfo info, Device device);
	}

	interface Log {
		void deviceLogsReady(String logs, Device device);

		void onMessageLogged(LogLevel level, String message);
	}

	interface PendingResults {
		void pendingTransactionResult(Device device);

		void transactionResultReady(TransactionResult transactionResult, Device device);
	}

	interface ReportResult {
		void reportResult(TypeOfResult type, String report, DeviceStatus status, Device device);
	}
}
