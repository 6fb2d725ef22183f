/*
 * Runs Hapi's public jobs against a Device using ConnectionMethod.SIMULATOR and checks the events
 * the Recorder collects. Before each test it creates an async Hapi, registers the Recorder and
 * sets SIMULATOR_SECRET as the default. connect must then reach Connected and leave the library
 * idle. After each test it waits for idle again, disconnects if a device is still configured,
 * resets the log level to Info and unregisters. Results are taken from the Recorder's queues with
 * next, which fails when no event comes within 10 s. The simulator picks its answer from the
 * amount.
 */
package com.braberix.api;

import static com.braberix.api.Recorder.next;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs of the library run end to end against the simulated card reader.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulatorJobsTest {
	/**
	 * ProtocolRulesTest also verifies a challenge answer under this secret.
	 */
	static final String SIMULATOR_SECRET = "0102030405060708091011121314151617181920212223242526272829303132";
	/**
	 * The simulator answers this amount with a signature request, and the merchant receipt then
	 * contains SALE 50.
	 */
	private static final BigInteger SIGNATURE_AMOUNT = BigInteger.valueOf(50);
	/**
	 * This amount completes without a signature step, so resultOf can wait for the result alone.
	 */
	private static final BigInteger PIN_AMOUNT = BigInteger.valueOf(1000);

	private final Recorder events = new Recorder();
	private Hapi hapi;
	private Device device;

	@Before
	public void connect() {
		hapi = HapiFactory.getAsyncInterface(events, RuntimeEnvironment.getApplication());
		events.register(hapi);
		hapi.defaultSharedSecret(SIMULATOR_SECRET);
		device = new Device("Simulator", "simulator", "", ConnectionMethod.SIMULATOR);
		assertTrue(hapi.connect(device));
		// Other statuses may come first, and awaitStatus skips them.
		events.awaitStatus(ConnectionStatus.Connected);
		// Lets any exchange started by connecting end before the test starts a job.
		awaitIdle();
	}

	@After
	public void disconnect() {
		awaitIdle();
		// Tests that already disconnected leave the status NotConfigured, and then disconnecting
		// again is skipped.
		if (hapi.getConnectionStatus() != ConnectionStatus.NotConfigured) {
			assertTrue(hapi.disconnect());
		}
		// The log level is library-wide, so a level raised by one test must not carry into the
		// next.
		hapi.setLogLevel(LogLevel.Info);
		events.unregister(hapi);
	}

	private void awaitIdle() {
		Recorder.awaitIdle(device);
	}

	/** Runs a transaction that needs no signature and returns its result. */
	private TransactionResult resultOf(boolean started) {
		// A refused call returns false, and without this check next would wait 10 s for an event
		// that never comes.
		assertTrue(started);
		TransactionResult result = next(events.results);
		// The result can arrive before the library leaves its transaction, so the caller's next
		// job waits for idle.
		awaitIdle();
		return result;
	}

	@Test
	public void listenersAreAddedAndRemovedAndNullIsRefused() {
		// Listeners run on threads that let the application exit.
		assertTrue(events.onDaemonThreads);
		assertFalse(hapi.addRequiredEventHandler(null));
		assertFalse(hapi.addStatusNotificationEventHandler(null));
		assertFalse(hapi.removeLogEventHandler(null));
		// Removing a registered handler returns true, so the getStatus report below must not reach
		// the Recorder, and the reports queue is still empty after the handler is added back.
		assertTrue(hapi.removeReportResultEventHandler(events));
		assertTrue(hapi.getStatus());
		awaitIdle();
		assertTrue(hapi.addReportResultEventHandler(events));
		assertTrue(events.reports.isEmpty());
	}

	@Test
	public void connectGoesThroughInitializingToConnectedAndRefusesBadDevices() {
		// The status drops to NotConfigured at once, while Disconnecting and Disconnected arrive
		// later as events.
		assertTrue(hapi.disconnect());
		assertEquals(ConnectionStatus.NotConfigured, hapi.getConnectionStatus());
		events.awaitStatus(ConnectionStatus.Disconnecting, ConnectionStatus.Disconnected);

		// useDevice reconnects through Connecting and Initializing, and that exchange yields a
		// transaction status of EFT_SUCCESS.
		hapi.useDevice(device);
		events.awaitStatus(ConnectionStatus.Connecting, ConnectionStatus.Initializing, ConnectionStatus.Connected);
		assertEquals(ConnectionStatus.Connected, hapi.getConnectionStatus());
		assertEquals("EFT_SUCCESS", next(events.transactionStatuses).getStatus());

		assertFalse(hapi.connect(null));
		awaitIdle();
		// An HTTPS device is refused, and the simulator stays connected.
		assertFalse(hapi.connect(new Device("Web", "localhost", "443", ConnectionMethod.HTTPS)));
		assertEquals(ConnectionStatus.Connected, hapi.getConnectionStatus());
	}

	@Test
	public void disconnectAndASecondTransactionAreRefusedUntilTheReaderAllowsIt() {
		assertTrue(hapi.sale(SIGNATURE_AMOUNT, Currency.GBP));
		// Once the signature request arrives, the sale is held open mid-transaction.
		next(events.signatures);
		assertTrue(HapiManager.inTransaction(device));
		// While that sale is open, a refund, a disconnect and a connect to another device are each
		// refused.
		assertFalse(hapi.refund(PIN_AMOUNT, Currency.GBP));
		assertFalse(hapi.disconnect());
		Device other = new Device("Other", "other", "", ConnectionMethod.SIMULATOR);
		assertFalse(hapi.connect(other));

		assertTrue(hapi.signatureResult(true));
		next(events.results);
		awaitIdle();
		// A request for another device goes to that device, which replaces this one.
		assertTrue(hapi.getStatus(other));
		next(events.reports);
		assertSame(other, hapi.getConnectionManager().getDefaultDevice());
		// The disconnect waits until the other device's request has finished.
		Recorder.awaitIdle(other);
		assertTrue(hapi.disconnect());
		events.awaitStatus(ConnectionStatus.Disconnecting, ConnectionStatus.Disconnected);
		assertFalse(HapiManager.inTransaction(device));
	}

	@Test
	public void saleIsAuthorisedAfterTheSignatureIsAccepted() {
		assertTrue(hapi.sale(SIGNATURE_AMOUNT, Currency.GBP));
		SignatureRequest request = next(events.signatures);
		assertTrue(request.getMerchantReceipt().contains("SALE 50"));
		assertTrue(hapi.signatureResult(true));

		TransactionResult result = next(events.results);
		assertEquals(FinancialStatus.AUTHORISED, result.getFinancialStatus());
		assertEquals(TransactionType.SALE, result.getTransactionType());
		assertEquals(VerificationMethod.SIGNATURE, result.getVerificationMethod());
		assertEquals(Currency.GBP, result.getCurrency());
		assertEquals(SIGNATURE_AMOUNT, result.getTotalAmount());
		assertNotNull(result.getTransactionID());
		// A completed sale is followed by the device log with this fixed text.
		assertEquals("Simulated card reader log: all transactions completed.", next(events.deviceLogs));
	}

	@Test
	public void saleOutcomeFollowsTheAmountsDigits() {
		// The amount picks the outcome: 1100 is declined after PIN, 1200 is partially approved,
		// and 1300 is authorised with a positive balance in the sale's currency. 2000 comes back
		// as a recovered transaction, and PIN_AMOUNT has no balance.
		TransactionResult declined = resultOf(hapi.sale(BigInteger.valueOf(1100), Currency.EUR));
		assertEquals(FinancialStatus.DECLINED, declined.getFinancialStatus());
		assertEquals(VerificationMethod.PIN, declined.getVerificationMethod());
		assertEquals(Currency.EUR, declined.getCurrency());

		assertEquals(FinancialStatus.PARTIALLY_APPROVED, resultOf(hapi.sale(BigInteger.valueOf(1200), Currency.GBP)).getFinancialStatus());

		TransactionResult withBalance = resultOf(hapi.sale(BigInteger.valueOf(1300), Currency.USD));
		assertEquals(FinancialStatus.AUTHORISED, withBalance.getFinancialStatus());
		assertEquals(Currency.USD, withBalance.getBalance().getCurrency());
		assertTrue(withBalance.getBalance().isPositive());

		TransactionResult recovered = resultOf(hapi.sale(BigInteger.valueOf(2000), Currency.GBP));
		assertTrue(recovered.isRecoveredTransaction());
		assertNull(resultOf(hapi.sale(PIN_AMOUNT, Currency.GBP)).getBalance());

		// A null amount or a null currency is refused with false.
		assertFalse(hapi.sale(null, Currency.GBP));
		assertFalse(hapi.sale(PIN_AMOUNT, null));
		// An amount beyond the request's four bytes cannot be sent.
		assertFalse(hapi.sale(new BigInteger("99999999999"), Currency.GBP));
	}

	@Test
	public void saleAndTokenizeCardCarriesTheTokenizeParameter() {
		// At Debug level the logged messages include the sent data as hex, so the tokenize
		// parameter can be found among them.
		hapi.setLogLevel(LogLevel.Debug);
		awaitIdle();
		// Cleared after idle so that only messages from this sale are searched.
		events.messages.clear();
		TransactionResult result = resultOf(hapi.saleAndTokenizeCard(PIN_AMOUNT, Currency.GBP));
		assertEquals(FinancialStatus.AUTHORISED, result.getFinancialStatus());
		String tokenizeCard = Util.bytesToHexString("<tokenizeCard>1</tokenizeCard>".getBytes(StandardCharsets.UTF_8));
		boolean sent = false;
		for (String message : events.messages) {
			sent |= message.contains(tokenizeCard);
		}
		assertTrue(sent);
		// A null third argument is accepted, and the sale is still authorised.
		assertEquals(FinancialStatus.AUTHORISED, resultOf(hapi.saleAndTokenizeCard(PIN_AMOUNT, Currency.GBP, null)).getFinancialStatus());
	}

	@Test
	public void refundIsAuthorised() {
		TransactionResult result = resultOf(hapi.refund(PIN_AMOUNT, Currency.GBP));
		assertEquals(TransactionType.REFUND, result.getTransactionType());
		assertEquals(FinancialStatus.AUTHORISED, result.getFinancialStatus());
		assertFalse(hapi.refund(null, Currency.GBP));
		assertFalse(hapi.refund(PIN_AMOUNT, null));
	}

	@Test
	public void saleReversalCarriesTheOriginalTransaction() {
		// The original id given to the reversal comes back in the result, and a null id is
		// refused.
		TransactionResult result = resultOf(hapi.saleReversal(PIN_AMOUNT, Currency.GBP, "SALE-42"));
		assertEquals(TransactionType.VOID_SALE, result.getTransactionType());
		assertEquals("SALE-42", result.getOriginalTransactionID());
		assertFalse(hapi.saleReversal(PIN_AMOUNT, Currency.GBP, null));
	}

	@Test
	public void refundReversalCarriesTheOriginalTransaction() {
		TransactionResult result = resultOf(hapi.refundReversal(PIN_AMOUNT, Currency.GBP, "REFUND-7"));
		assertEquals(TransactionType.VOID_REFUND, result.getTransactionType());
		assertEquals("REFUND-7", result.getOriginalTransactionID());
		assertFalse(hapi.refundReversal(PIN_AMOUNT, Currency.GBP, null));
	}

	@Test
	public void aDeclinedSignatureVoidsTheSale() {
		assertTrue(hapi.sale(SIGNATURE_AMOUNT, Currency.GBP));
		next(events.signatures);
		// Rejecting the signature ends the sale as a declined VOID_SALE.
		assertTrue(hapi.signatureResult(false));
		TransactionResult result = next(events.results);
		assertEquals(FinancialStatus.DECLINED, result.getFinancialStatus());
		assertEquals(TransactionType.VOID_SALE, result.getTransactionType());
	}

	@Test
	public void aWrongSharedSecretEndsTheSaleAsInvalid() {
		// The wrong secret is set for this device only, and the sale then ends FAILED with a
		// status message about the invalid secret.
		hapi.setSharedSecret("1111111111111111111111111111111111111111111111111111111111111111", device);
		TransactionResult result = resultOf(hapi.sale(PIN_AMOUNT, Currency.GBP));
		assertEquals(FinancialStatus.FAILED, result.getFinancialStatus());
		assertTrue(result.getStatusMessage().contains("shared secret is invalid"));
	}

	@Test
	public void updateEndsWithTheReadersResult() {
		// update ends with a result whose type is UNDEFINED, and update(null) is refused.
		TransactionResult result = resultOf(hapi.update());
		assertEquals(TransactionType.UNDEFINED, result.getTransactionType());
		assertFalse(hapi.update(null));
	}

	@Test
	public void deviceLogsArriveAndLogLinesFollowTheLevel() {
		assertTrue(hapi.getDeviceLogs());
		assertEquals("Simulated card reader log: all transactions completed.", next(events.deviceLogs));
		awaitIdle();

		// At Full, the getStatus exchange logs lines tagged Full and none tagged Debug.
		assertTrue(hapi.setLogLevel(LogLevel.Full));
		assertEquals(LogLevel.Full, HapiManager.getLogLevel());
		awaitIdle();
		// Cleared after idle so that only messages from the getStatus exchange are checked.
		events.messages.clear();
		assertTrue(hapi.getStatus());
		next(events.reports);
		awaitIdle();
		boolean fullSeen = false;
		for (String message : events.messages) {
			assertFalse(message, message.startsWith("Debug"));
			fullSeen |= message.startsWith("Full");
		}
		assertTrue(fullSeen);
		assertFalse(hapi.setLogLevel(null));
	}

	@Test
	public void statusReportsAndTheBluetoothNameParameter() {
		assertTrue(hapi.getStatus());
		Object[] report = next(events.reports);
		assertEquals(TypeOfResult.STATUS, report[0]);
		// Element 2 is the DeviceStatus, because Recorder.reportResult stores type, report text
		// and status in that order.
		assertEquals("SIM-0001", ((DeviceStatus) report[2]).getSerialNumber());
		awaitIdle();

		// Setting BluetoothName also renames the Device object the test holds.
		assertTrue(hapi.setParameter(DeviceParameter.BluetoothName, "Till 2"));
		assertEquals("Till 2", device.getName());
		awaitIdle();
		assertTrue(hapi.getBluetoothName());
		next(events.reports);
		awaitIdle();
		// An empty or a null report name is refused.
		assertFalse(hapi.getReport(""));
		assertFalse(hapi.getReport(null));
	}

	@Test
	public void libraryStateIsReported() {
		// The version must start with three dot-separated numbers, and anything may follow them.
		assertTrue(HapiManager.getSdkVersion().matches("\\d+\\.\\d+\\.\\d+.*"));
		assertEquals(SIMULATOR_SECRET, HapiManager.getDefaultSharedSecret());
		assertEquals(LogLevel.Info, HapiManager.getLogLevel());
		assertFalse(HapiManager.inTransaction(null));
		assertFalse(HapiManager.inTransaction(device));
		assertTrue(hapi.sale(SIGNATURE_AMOUNT, Currency.GBP));
		next(events.signatures);
		assertTrue(HapiManager.inTransaction(device));
		// Mid-sale, with a signature awaited, no result is pending.
		assertFalse(HapiManager.isTransactionResultPending(device));
		assertTrue(hapi.signatureResult(true));
		// The signature is accepted and the result drained so the After step can reach idle and
		// disconnect.
		next(events.results);
	}
}
