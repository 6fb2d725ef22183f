package com.braberix.api;

import static com.braberix.api.Recorder.next;
import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimulatorJobsTest {
	static final String SIMULATOR_SECRET = "0102030405060708091011121314151617181920212223242526272829303132";

	private final Recorder events = new Recorder();
	private Hapi hapi;
	private Device device;

	@Before
	public void connect() {
		org.robolectric.shadows.ShadowLog.stream = System.out; Logger.setLogLevel(LogLevel.Debug);
		hapi = HapiFactory.getAsyncInterface(events, RuntimeEnvironment.getApplication());
		events.register(hapi);
		hapi.defaultSharedSecret(SIMULATOR_SECRET);
		device = new Device("Simulator", "simulator", "", ConnectionMethod.SIMULATOR);
		assertTrue(hapi.connect(device));
		events.awaitStatus(ConnectionStatus.Connected);
		awaitIdle();
	}

	@After
	public void disconnect() {
		awaitIdle();
		assertTrue(hapi.disconnect());
		events.unregister(hapi);
	}

	private void awaitIdle() {
		long end = System.currentTimeMillis() + 10000;
		while (HapiManager.inTransaction(device) && System.currentTimeMillis() < end) {
			Thread.yield();
		}
	}

	@Test
	public void saleIsAuthorisedAfterTheSignatureIsAccepted() {
		assertTrue(hapi.sale(BigInteger.valueOf(50), Currency.GBP));
		SignatureRequest request = next(events.signatures);
		assertTrue(request.getMerchantReceipt().contains("SALE"));
		assertTrue(hapi.signatureResult(true));
		TransactionResult result = next(events.results);
		assertEquals(FinancialStatus.AUTHORISED, result.getFinancialStatus());
		assertEquals(TransactionType.SALE, result.getTransactionType());
		assertEquals(Currency.GBP, result.getCurrency());
		assertEquals(BigInteger.valueOf(50), result.getTotalAmount());
	}
}
