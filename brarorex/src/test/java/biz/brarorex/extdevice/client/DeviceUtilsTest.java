/*
 * Checks DeviceUtils.getCreditRemaining against prices worked out by hand. It covers copy jobs
 * priced from a cost map for each price line, unrestricted and failed transactions, and scan jobs
 * priced by a volume cost model that a ServerConnection fetches from a local RPC server running
 * Api. The helpers build a transaction with a balance of 10 and a chosen available credit, and a
 * copy job of one line, so each case varies only the credit, the line and the pages. The last test
 * counts the lines that buildPriceLineCombinations yields.
 */
package biz.brarorex.extdevice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.brarorex.binrpc.server.Dispatcher;
import biz.brarorex.binrpc.server.RPCSocketServer;
import biz.brarorex.extdevice.client.DeviceUtils.CreditRemainingResponse;
import biz.brarorex.extdevice.client.ServerConnection.CopyDetails;
import biz.brarorex.extdevice.client.ServerConnection.DeviceTransactionDetails;
import biz.brarorex.extdevice.client.ServerConnection.JobDetails;
import biz.brarorex.extdevice.client.ServerConnection.JobType;
import biz.brarorex.extdevice.client.ServerConnection.PriceLine;
import biz.brarorex.extdevice.client.ServerConnection.ScanCostModel;
import biz.brarorex.extdevice.client.ServerConnection.ScanJobDetails;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

public class DeviceUtilsTest {
	
	/** Serves the calls that obtain a scan cost model: 0.10 a page, 0.05 a page after 10 pages. */
	public static class Api {
		public String beginSession(String flag, String version, int info) {
			return "session";
		}
		public Hashtable registerDevice(String session, String name, String type, String credentials) {
			Hashtable r = new Hashtable();
			r.put("deviceId", "device");
			return r;
		}
		public Hashtable getScanCostModel(String session, String device, String user) {
			Hashtable r = new Hashtable();
			r.put("costPerPage", 0.10);
			r.put("volumePageLimit", 10);
			r.put("volumeCostPerPage", 0.05);
			return r;
		}
	}
	
	private static final PriceLine A4_GRAY = new PriceLine("A4", false, true);
	
	/**
	 * A4_GRAY at 0.10 is the cheaper of the two priced lines; the other A4 line costs 0.50.
	 */
	private static Map<PriceLine, Double> copyCosts() {
		Map<PriceLine, Double> costs = new HashMap<PriceLine, Double>();
		costs.put(A4_GRAY, 0.10);
		costs.put(new PriceLine("A4", false, false), 0.50);
		return costs;
	}
	
	/**
	 * The balance is fixed at 10, so each expected balance is 10 minus the job cost. The tests
	 * pass an available credit of -1 for the unrestricted case.
	 */
	private static DeviceTransactionDetails txn(double availableCredit) {
		DeviceTransactionDetails txn = new DeviceTransactionDetails();
		txn.transactionId = "t1";
		txn.balance = 10;
		txn.availableCredit = availableCredit;
		return txn;
	}
	
	/**
	 * The third and fourth arguments stay null because only copy costs apply here.
	 */
	private static CreditRemainingResponse copying(double availableCredit, PriceLine pl, int pages) {
		JobDetails job = new JobDetails();
		job.appendCopyDetails(new CopyDetails(pl, pages));
		return DeviceUtils.getCreditRemaining(txn(availableCredit), copyCosts(), null, null, job);
	}
	
	@Test
	public void creditRemainingAndCostOverrun() {
		// 6 pages at 0.10 cost 0.6, which leaves 1.0 - 0.6 = 0.4 of credit and 10 - 0.6 = 9.4 of
		// balance.
		CreditRemainingResponse r = copying(1.0, A4_GRAY, 6);
		assertEquals(0.6, r.getJobCost(), 1e-9);
		assertEquals(0.4, r.getCreditRemaining(), 1e-9);
		assertEquals(9.4, r.getBalance(), 1e-9);
		assertFalse(r.isCostOverrun());
		assertTrue(r.hasCreditForMore(JobType.COPY));
		
		// 10 pages cost exactly the 1.0 of credit, so there is no overrun yet but also nothing
		// left for another copy.
		r = copying(1.0, A4_GRAY, 10);
		assertFalse(r.isCostOverrun());
		assertFalse(r.hasCreditForMore(JobType.COPY));
		
		// A line without a price is charged at the cheapest one.
		r = copying(1.0, new PriceLine("A3", true, true), 11);
		// 11 pages at 0.10 cost 1.1, which is above the 1.0 of credit, so the remaining credit
		// stops at 0 and the job counts as an overrun.
		assertEquals(1.1, r.getJobCost(), 1e-9);
		assertEquals(0, r.getCreditRemaining(), 0);
		assertTrue(r.isCostOverrun());
	}
	
	@Test
	public void unrestrictedAndFailedTransaction() {
		// With a credit of -1, 1000 pages at 0.10 cost 100 and drive the balance to 10 - 100 =
		// -90, yet the test expects no overrun and more copying allowed.
		CreditRemainingResponse r = copying(-1, A4_GRAY, 1000);
		assertEquals(-90, r.getBalance(), 1e-9);
		assertFalse(r.isCostOverrun());
		assertTrue(r.hasCreditForMore(JobType.COPY));
		
		DeviceTransactionDetails failed = txn(-1);
		// With a null transaction id and no job at all, the test expects no credit for more
		// copies.
		failed.transactionId = null;
		assertFalse(DeviceUtils.getCreditRemaining(failed, copyCosts(), null, null, null).hasCreditForMore(JobType.COPY));
	}
	
	@Test
	public void volumePricing() throws Exception {
		// Binding port 0 picks a free port, which is released again so the RPC server can bind it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		Dispatcher dispatcher = new Dispatcher();
		dispatcher.addHandler("extDeviceAPI", new Api());
		RPCSocketServer server = new RPCSocketServer(port);
		server.setHandler(dispatcher);
		server.start(true);
		ServerConnection connection = new ServerConnection("127.0.0.1", port);
		ScanCostModel scanCosts;
		try {
			connection.registerDevice("printer", "type");
			scanCosts = connection.getScanCostModel("jdoe");
		} finally {
			connection.close();
			server.stop();
		}
		JobDetails job = new JobDetails();
		job.appendScanDetails(new ScanJobDetails("", 15));
		CreditRemainingResponse r = DeviceUtils.getCreditRemaining(txn(2.0), null, scanCosts, null, job);
		// 15 pages cost 10 x 0.10 + 5 x 0.05 = 1.25. A credit of 2.0 leaves room for more, while
		// 1.3 leaves about 0.05 and the test expects no more scanning.
		assertEquals(1.25, r.getJobCost(), 1e-9);
		assertTrue(r.hasCreditForMore(JobType.SCAN));
		r = DeviceUtils.getCreditRemaining(txn(1.3), null, scanCosts, null, job);
		assertFalse(r.hasCreditForMore(JobType.SCAN));
	}
	
	@Test
	public void priceLineCombinations() {
		Collection<PriceLine> lines = DeviceUtils.buildPriceLineCombinations(Arrays.asList("A4", "A3"), true, false);
		// With the second argument true, two sizes give 4 lines, each of them grayscale. With it
		// false, the HashSet finds 8 distinct lines, a count that relies on PriceLine's equals and
		// hashCode.
		assertEquals(4, lines.size());
		for (PriceLine pl : lines) {
			assertTrue(pl.isGrayScale());
		}
		assertEquals(8, new HashSet<PriceLine>(DeviceUtils.buildPriceLineCombinations(Arrays.asList("A4", "A3"), false, false)).size());
	}
}
