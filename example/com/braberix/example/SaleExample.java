/*
 * Runs one sale against the simulated card reader as a Robolectric test. Two latches let the
 * library's callback threads release the test thread: the first opens when a Connected status
 * arrives, and the second when the transaction ends. Signature requests are accepted straight from
 * the callback. The test connects, waits, sells, waits again, and disconnects. Each wait is
 * bounded, so the test moves on even if an event never arrives.
 */
package com.braberix.example;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.braberix.api.ConnectionMethod;
import com.braberix.api.ConnectionStatus;
import com.braberix.api.Currency;
import com.braberix.api.Device;
import com.braberix.api.Events;
import com.braberix.api.Hapi;
import com.braberix.api.HapiFactory;
import com.braberix.api.HapiManager;
import com.braberix.api.SignatureRequest;
import com.braberix.api.StatusInfo;
import com.braberix.api.TransactionResult;

/**
 * An app's sale on the library's simulated card reader. Robolectric plays the Android host and
 * hands over the Application context. Run it with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class SaleExample {
	/** The only shared secret the simulated card reader accepts. */
	private static final String SIMULATOR_SECRET = "0102030405060708091011121314151617181920212223242526272829303132";

	/**
	 * Kept in a field because the Required callbacks are created before the factory returns, and
	 * they need it later, when they run.
	 */
	private Hapi hapi;
	/**
	 * Released once, by the first Connected status; later status changes do nothing more.
	 */
	private final CountDownLatch connected = new CountDownLatch(1);
	private final CountDownLatch finished = new CountDownLatch(1);

	@Test
	public void sale() throws InterruptedException {
		// The Required listener is handed over at creation, together with the Application context
		// that Robolectric supplies.
		hapi = HapiFactory.getAsyncInterface(new Events.Required() {
			@Override
			public void signatureRequired(SignatureRequest request, Device device) {
				System.out.println("Signature required on:\n" + request.getMerchantReceipt());
				// Approving the signature from inside the callback lets the simulated reader go on
				// to authorise.
				hapi.signatureResult(true);
			}

			@Override
			public void endOfTransaction(TransactionResult result, Device device) {
				System.out.println("End of transaction: " + result);
				finished.countDown();
			}

			@Override
			public void deviceDiscoveryFinished(List<Device> devices) {
			}
		}, RuntimeEnvironment.getApplication());
		hapi.addStatusNotificationEventHandler(new Events.Status() {
			@Override
			public void connectionStatusChanged(ConnectionStatus status, Device device) {
				System.out.println("Connection: " + status);
				if (status == ConnectionStatus.Connected) {
					connected.countDown();
				}
			}

			@Override
			public void currentTransactionStatus(StatusInfo info, Device device) {
				System.out.println("Reader: " + info);
			}
		});
		// Must be set before connect, because the simulated reader authenticates as the link comes
		// up.
		hapi.defaultSharedSecret(SIMULATOR_SECRET);

		Device reader = new Device("Simulator", "simulator", "", ConnectionMethod.SIMULATOR);
		hapi.connect(reader);
		// Waits at most 10 seconds, and goes on even if Connected never arrived.
		connected.await(10, TimeUnit.SECONDS);
		// Also waits for any work left over from initialisation to finish before the sale starts.
		awaitIdle(reader);

		// 9.50 GBP: the simulated reader asks for a signature and then authorises it.
		System.out.println("Sale started: " + hapi.sale(BigInteger.valueOf(950), Currency.GBP));
		finished.await(30, TimeUnit.SECONDS);
		// The end-of-transaction event can come before the library leaves the transaction, so the
		// test waits again before disconnecting.
		awaitIdle(reader);
		System.out.println("Disconnected: " + hapi.disconnect());
	}

	/**
	 * Polls every 100 ms for at most 100 rounds, which is about 10 seconds, and returns early once
	 * the reader is idle.
	 */
	private static void awaitIdle(Device reader) throws InterruptedException {
		for (int i = 0; i < 100 && HapiManager.inTransaction(reader); i++) {
			Thread.sleep(100);
		}
	}
}
