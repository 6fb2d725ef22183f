/*
 * Drives the async Hapi against a BluetoothReader through whole jobs: connecting, a sale whose
 * reader fails the secret challenge, reports, recovering a pending result, tokenising a card,
 * discovery, and losing the link. Each test gets a fresh reader and Hapi, with the reader's secret
 * as the default. The library's events land in the Recorder, and tests take them from its queues
 * with next. tearDown lets the reader finish the exchange and disconnect before the listeners are
 * unregistered.
 */
package com.braberix.api;

import static com.braberix.api.Recorder.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

/**
 * The jobs that run over Bluetooth, the reader played through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
	/**
	 * Receives the library's callbacks, and its queues (results, reports, pending, recovered,
	 * discoveries) are where each test waits for an outcome.
	 */
	private final Recorder events = new Recorder();
	private final Application app = RuntimeEnvironment.getApplication();
	private BluetoothReader reader;
	private Hapi hapi;

	@Before
	public void setUp() throws Exception {
		reader = new BluetoothReader();
		hapi = HapiFactory.getAsyncInterface(events, app);
		events.register(hapi);
		// The reader signs challenges with SECRET, so the library must hold the same secret for a
		// challenge to pass.
		hapi.defaultSharedSecret(BluetoothReader.SECRET);
	}

	@After
	public void tearDown() throws Exception {
		// The finally block unregisters the listeners even when finish fails an assertion.
		try {
			reader.finish(hapi);
		} finally {
			events.unregister(hapi);
		}
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues the delivery, so idling the main looper runs the receivers
		// before the test checks any state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connectInitialisesTheReaderOverTheRfcommSocket() throws Exception {
		assertTrue(hapi.connect(reader.device));
		assertTrue(reader.socket().isConnected());
		Frame init = reader.expect(Frame.Code.InitialisationRequest);
		// The init data holds the time as two digits per byte, so its hex text parses with the
		// yyyyMMddHHmmss pattern. Up to a minute of drift from now is accepted.
		long sent = new SimpleDateFormat("yyyyMMddHHmmss").parse(Util.bytesToHexString(init.getData())).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60000);
		reader.answerInit(false);
		events.awaitStatus(ConnectionStatus.Connecting, ConnectionStatus.Initializing, ConnectionStatus.Connected);
		assertEquals(ConnectionStatus.Connected, hapi.getConnectionStatus());
	}

	@Test
	public void aReaderThatFailsOurChallengeEndsWithTheTamperedResult() {
		// false: the reader reports no pending result during init.
		reader.connect(hapi, false);
		assertTrue(hapi.sale(BigInteger.valueOf(1000), Currency.GBP));
		reader.expect(Frame.Code.SaleRequest);
		// The reader answers AUTHORISED, and the library then challenges it. Because the answer is
		// signed with OTHER_SECRET, the HMAC does not match, and the result delivered is Util's
		// FAILED tamper map instead.
		reader.sayText(Frame.Code.SaleResponse, "FinancialTransactionResponse", TransactionResult.FINANCIAL_STATUS, "AUTHORISED",
				TransactionResult.MERCHANT_RECEIPT, "MERCHANT COPY", TransactionResult.CUSTOMER_RECEIPT, "CUSTOMER COPY");
		reader.answerChallenge(reader.expect(Frame.Code.SharedSecretChallengeRequest), BluetoothReader.OTHER_SECRET);
		TransactionResult result = next(events.results);
		assertEquals(FinancialStatus.FAILED, result.getFinancialStatus());
		assertEquals(Util.tamperedCardReader().get(TransactionResult.STATUS_MESSAGE), result.getStatusMessage());
	}

	@Test
	public void reportsComeFromTheReadersCommandResponses() {
		reader.connect(hapi, false);
		assertTrue(hapi.getEMVConfiguration());
		// The report request is plain XML naming the report.
		assertEquals("<getReport><name>EMVConfiguration</name></getReport>",
				new String(reader.expect(Frame.Code.CommandRequest).getData(), StandardCharsets.UTF_8));
		reader.sayText(Frame.Code.CommandResponse, "getReportResponse", "StatusMessage", "Success", "Data", "AID A0000000031010");
		// A report arrives as type, data text and DeviceStatus. The EMV report carries the Data
		// text and no status.
		assertArrayEquals(new Object[] {TypeOfResult.EMVCONFIGURATION, "AID A0000000031010", null}, next(events.reports));
		// The first job has to end before the next one is started.
		reader.awaitIdle();

		assertTrue(hapi.getBluetoothName());
		reader.expect(Frame.Code.CommandRequest);
		reader.sayText(Frame.Code.CommandResponse, "getBluetoothNameResponse", "StatusMessage", "Success", "BluetoothName", "Till 4");
		Object[] report = next(events.reports);
		assertEquals(TypeOfResult.BLUETOOTHNAME, report[0]);
		// The Bluetooth name comes back in the DeviceStatus, the third element, not as data.
		assertEquals("Till 4", ((DeviceStatus) report[2]).getBluetoothName());
	}

	@Test
	public void aPendingResultIsRecoveredFromTheReader() {
		// true makes the init answer say a result is pending, which the library reports through
		// the pending event.
		reader.connect(hapi, true);
		assertSame(reader.device, next(events.pending));
		assertTrue(HapiManager.isTransactionResultPending(reader.device));
		assertTrue(hapi.getPendingTransaction());
		reader.expect(Frame.Code.RecoverLostTransactionRequest);
		// The Boolean value goes through String.valueOf in mapToXML and arrives as the text
		// "true".
		reader.sayText(Frame.Code.RecoverLostTransactionResponse, "FinancialTransactionResponse", TransactionResult.FINANCIAL_STATUS, "AUTHORISED",
				TransactionResult.TRANSACTION_ID, "T-15", TransactionResult.RECOVERED_TRANSACTION, true);
		TransactionResult result = next(events.recovered);
		assertEquals("T-15", result.getTransactionID());
		assertTrue(result.isRecoveredTransaction());
		// Once the result is recovered, the device no longer shows as pending.
		assertFalse(HapiManager.isTransactionResultPending(reader.device));
		// A result is followed by the library's GetLogInfoRequest, which is answered here so the
		// exchange can end.
		reader.answerLogRequest();
	}

	@Test
	public void tokenizeCardEndsWithTheReadersToken() {
		reader.connect(hapi, false);
		assertTrue(hapi.tokenizeCard(Collections.singletonMap("Reference", "R-16")));
		// Each map entry becomes a child element of the request root.
		assertEquals("<CardTokenizationRequest><Reference>R-16</Reference></CardTokenizationRequest>",
				new String(reader.expect(Frame.Code.CardTokenizationRequest).getData(), StandardCharsets.UTF_8));
		reader.sayText(Frame.Code.CardTokenizationResponse, "CardTokenizationResponse", TransactionResult.FINANCIAL_STATUS, "AUTHORISED",
				TransactionResult.CARD_TOKEN, "TOKEN-16");
		TransactionResult result = next(events.results);
		assertEquals(FinancialStatus.AUTHORISED, result.getFinancialStatus());
		assertEquals("TOKEN-16", result.getCardToken());
		reader.answerLogRequest();
	}

	@Test
	public void discoveryReportsFoundAndPairedReaders() {
		// With no method nothing is scanned; with BLUETOOTH the shadow adapter starts discovering.
		hapi.listDevices(null);
		assertFalse(reader.adapter.isDiscovering());
		hapi.listDevices(ConnectionMethod.BLUETOOTH);
		assertTrue(reader.adapter.isDiscovering());

		BluetoothDevice found = reader.adapter.getRemoteDevice("00:11:22:33:AA:CC");
		shadowOf(found).setName("Other reader");
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		List<String> ids = next(events.discoveries).stream().map(Device::getId).collect(Collectors.toList());
		// The newly found device is listed first, then the bonded reader, and each id has the form
		// method/address/name.
		assertEquals(Arrays.asList("BLUETOOTH/00:11:22:33:AA:CC/Other reader", reader.device.getId()), ids);
	}

	@Test
	public void anAclDisconnectStartsAReconnectAndACancelledPairingDropsTheLink() {
		// The monitor is a singleton that keeps the first test's context: it is pointed at this one.
		hapi.stopMonitoringConnections();
		AndroidHardwareMonitor.getInstance().setup(AndroidConnectionManager.getInstance(), app);
		hapi.startMonitoringConnections();
		reader.connect(hapi, false);
		events.awaitStatus(ConnectionStatus.Connecting, ConnectionStatus.Initializing, ConnectionStatus.Connected);

		// An ACL disconnect of the bonded reader drops the link, and the monitor then starts a
		// reconnect: Disconnected, then Connecting.
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, reader.bluetoothDevice));
		events.awaitStatus(ConnectionStatus.Disconnected);
		events.awaitStatus(ConnectionStatus.Connecting);

		// A bond state that goes from BONDING back to NONE counts as a cancelled pairing, and it
		// leaves the Hapi NotConfigured.
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, reader.bluetoothDevice)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
		assertEquals(ConnectionStatus.NotConfigured, hapi.getConnectionStatus());
	}
}
