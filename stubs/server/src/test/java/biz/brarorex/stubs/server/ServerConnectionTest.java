/*
 * ServerConnection's calls, as the application makes them, against the stand-in for the accounting
 * server started on 127.0.0.1 with the data of server.properties.
 */
package biz.brarorex.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.extdevice.client.ServerConnection.CopyDetails;
import biz.brarorex.extdevice.client.ServerConnection.DeviceTransactionDetails;
import biz.brarorex.extdevice.client.ServerConnection.FaxJobDetails;
import biz.brarorex.extdevice.client.ServerConnection.JobDetails;
import biz.brarorex.extdevice.client.ServerConnection.JobType;
import biz.brarorex.extdevice.client.ServerConnection.PriceLine;
import biz.brarorex.extdevice.client.ServerConnection.ScanJobDetails;
import biz.brarorex.extdevice.client.ServerConnection.SharedAccount;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerConnectionTest {

	private AccountingServer _server;
	/**
	 * The binrpc port the clients use; the HTTP port is not kept because no test fetches the
	 * footer.
	 */
	private int _port;

	@Before
	public void startServer() throws Exception {
		// null reads server.properties from the class path; both ports are then overwritten so a
		// port fixed in that file cannot clash with one already taken.
		Properties data = AccountingServer.load(null);
		_port = freePort();
		data.setProperty("server.port", String.valueOf(_port));
		data.setProperty("server.httpPort", String.valueOf(freePort()));
		_server = new AccountingServer(data);
		_server.start(true);
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	/**
	 * Binding port 0 lets the system pick a free port; the socket is closed on return, so only the
	 * number is passed on for the server to bind.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * A separate connection per call, as registerAndConfig uses to register several device names.
	 */
	private ServerConnection open() throws Exception {
		return new ServerConnection("127.0.0.1", _port);
	}

	/**
	 * Most tests call device methods only after this registration under vendor SAMSUNG.
	 */
	private ServerConnection connect(String deviceName) throws Exception {
		ServerConnection c = open();
		c.registerDevice(deviceName, "SAMSUNG");
		return c;
	}

	@Test
	public void registerAndConfig() throws Exception {
		ServerConnection c = open();
		// The same name and vendor is expected to give back the same deviceId, the same name with
		// another vendor DUPLICATE_NAME, and a new name a different id.
		String id = (String) c.registerDevice("dev1", "SAMSUNG").get("deviceId");
		assertEquals(id, open().registerDevice("dev1", "SAMSUNG").get("deviceId"));
		assertEquals("DUPLICATE_NAME", open().registerDevice("dev1", "OTHER").get("errorCode"));
		assertNotEquals(id, open().registerDevice("dev2", "SAMSUNG").get("deviceId"));
		// With dev1, dev2 and dev3 registered, a fourth name is expected to be refused as
		// NOT_LICENSED.
		open().registerDevice("dev3", "SAMSUNG");
		assertEquals("NOT_LICENSED", open().registerDevice("dev4", "SAMSUNG").get("errorCode"));

		Hashtable<String, Object> config = c.getAllDeviceConfig();
		assertEquals("COPIER,SCANNER,FAX,RELEASE_STATION", config.get("system.device-function"));
		assertFalse(config.containsKey("system.auto-login-user-name"));
		// The stamp returned must match system.config-last-updated and change only when
		// setDeviceConfigs alters a value: writing COPIER a second time leaves newStamp unchanged.
		String stamp = c.updateDeviceStatus(false, false, "");
		assertEquals(stamp, config.get("system.config-last-updated"));
		c.setDeviceConfigs(new Hashtable<String, Object>(Collections.singletonMap("system.device-function", "COPIER")));
		String newStamp = c.updateDeviceStatus(true, false, "busy");
		assertNotEquals(stamp, newStamp);
		assertEquals("COPIER", c.getAllDeviceConfig().get("system.device-function"));
		c.setDeviceConfigs(new Hashtable<String, Object>(Collections.singletonMap("system.device-function", "COPIER")));
		assertEquals(newStamp, c.updateDeviceStatus(true, false, "busy"));

		c.setDeviceMessages(new Hashtable<String, String>(Collections.singletonMap("welcome", "Hello")));
		assertEquals("Hello", c.getAllDeviceMessages().get("welcome"));
		// assertEquals against the int 2 means the value must come back as an Integer, not a
		// string.
		assertEquals(2, c.getAllGlobalConfig().get("balance-decimals"));
		assertEquals("$", c.getAllGlobalConfig().get("currency-symbol"));
	}

	@Test
	public void authenticateEachWay() throws Exception {
		ServerConnection c = connect("dev1");
		Hashtable<String, Object> r = c.authenticateUserWithPassword("alice", "alice1");
		assertEquals("SUCCESS", r.get("status"));
		assertEquals("alice", r.get("userName"));
		assertEquals("FAILED", c.authenticateUserWithPassword("alice", "wrong").get("status"));
		assertEquals("USER_DISABLED", c.authenticateUserWithPassword("erin", "erin1").get("status"));

		// Card 1001 needs no PIN; unknown card 9999 asks for association, and once carol's correct
		// password links it, it logs in as carol.
		assertEquals("alice", c.authenticateUserWithCard("1001", "").get("userName"));
		assertEquals("UNKNOWN_CARD_REQUEST_ASSOCIATION", c.authenticateUserWithCard("9999", "").get("status"));
		assertEquals("FAILED", c.associateCardNoWithUserWithPassword("carol", "wrong", "9999"));
		assertEquals("SUCCESS", c.associateCardNoWithUserWithPassword("carol", "carol1", "9999"));
		assertEquals("carol", c.authenticateUserWithCard("9999", "").get("userName"));
		// For card 2002 an empty PIN gives PIN_REQUIRED, a wrong one FAILED, and 1234 logs in bob.
		assertEquals("PIN_REQUIRED", c.authenticateUserWithCard("2002", "").get("status"));
		assertEquals("FAILED", c.authenticateUserWithCard("2002", "0000").get("status"));
		assertEquals("bob", c.authenticateUserWithCard("2002", "1234").get("userName"));
		// Card 4004 demands a new PIN: two digits are rejected with a message, an unknown card
		// gives INVALID_CREDENTIALS, and 4321 is then accepted as dave's PIN.
		assertEquals("NEW_PIN_REQUIRED", c.authenticateUserWithCard("4004", "1111").get("status"));
		r = c.resetUserCardPin("4004", "12");
		assertEquals("INVALID_PIN", r.get("status"));
		assertFalse(((String) r.get("statusMessage")).isEmpty());
		assertEquals("INVALID_CREDENTIALS", c.resetUserCardPin("7777", "4321").get("status"));
		assertEquals("dave", c.resetUserCardPin("4004", "4321").get("userName"));
		assertEquals("SUCCESS", c.authenticateUserWithCard("4004", "4321").get("status"));

		assertEquals("carol", c.authenticateUserWithID("5003", "").get("userName"));
		assertEquals("FAILED", c.authenticateUserWithID("0000", "").get("status"));
		assertEquals("PIN_REQUIRED", c.authenticateUserWithID("5002", "").get("status"));
		assertEquals("bob", c.authenticateUserWithID("5002", "1234").get("userName"));
		// Switching on this config makes ID 5003, which logged in without a PIN above, need a new
		// PIN first.
		c.setDeviceConfigs(new Hashtable<String, Object>(Collections.singletonMap("system.auth-id-login-requires-pin", "Y")));
		assertEquals("NEW_PIN_REQUIRED", c.authenticateUserWithID("5003", "").get("status"));
		assertEquals("carol", c.resetUserIDPin("5003", "2468").get("userName"));
		assertEquals("carol", c.authenticateUserWithID("5003", "2468").get("userName"));
	}

	@Test
	public void transactionChargesComputedCost() throws Exception {
		ServerConnection c = connect("dev1");
		// A null account charges alice personally, starting from 10.0 of credit.
		DeviceTransactionDetails txn = c.beginDeviceTransaction("alice", null);
		assertTrue(txn.isSuccess());
		assertEquals(10.0, txn.availableCredit, 1e-9);
		// The A4 and A3 combinations are expected to give 8 price lines.
		Map<PriceLine, Double> copyCosts = c.calculateCopierPageCosts("alice",
				DeviceUtils.buildPriceLineCombinations(Arrays.asList("A4", "A3"), false, false));
		assertEquals(8, copyCosts.size());
		assertEquals(0.20, c.calculateCopierPageCost("alice", "A3", true, false), 1e-9);
		JobDetails job = new JobDetails();
		job.appendCopyDetails(new CopyDetails("A4", false, true, 3));
		job.appendScanDetails(new ScanJobDetails("", 12));
		job.appendFaxDetails(new FaxJobDetails("123", 2));
		double cost = DeviceUtils.calculateJobCost(copyCosts, c.getScanCostModel("alice"), c.getFaxCostModel("alice"), job);
		// 3 A4 copies at 0.10 give 0.30, 12 scanned pages at 0.045 give 0.54 and 2 fax pages at
		// 0.20 give 0.40, 1.24 in all, which the completed transaction takes from 10.0.
		assertEquals(0.30 + 0.54 + 0.40, cost, 1e-9);
		c.completeDeviceTransaction(txn.transactionId, -1, job, "", null);
		assertEquals(10.0 - cost, c.getUserDetails("alice").balance, 1e-9);

		List<CopyDetails> copies = Arrays.asList(new CopyDetails("A4", true, false, 2));
		// Two A4 copies cost 0.80, yet the copier transaction on account 101 charges the 0.5
		// passed in, so 101 goes from 20.0 to 19.5.
		assertEquals(0.80, c.calculateCopierJobCost("alice", copies), 1e-9);
		DeviceTransactionDetails copier = c.beginCopierTransaction("alice", "101");
		assertEquals(20.0, copier.balance, 1e-9);
		c.completeCopierTransaction(copier.transactionId, 0.5, copies, "", Boolean.TRUE);
		assertEquals(19.5, c.beginDeviceTransaction("alice", "101").balance, 1e-9);

		// frank may go below zero on account 200 but fails with no account, bob has no access to
		// 200, and carol's credit is expected to be too low for one more copy page.
		assertTrue(c.beginDeviceTransaction("frank", "200").availableCredit < 0);
		assertFalse(c.beginDeviceTransaction("frank", "").isSuccess());
		assertFalse(c.beginDeviceTransaction("bob", "200").isSuccess());
		DeviceTransactionDetails poor = c.beginDeviceTransaction("carol", "");
		assertFalse(DeviceUtils.getCreditRemaining(poor, c.calculateCopierPageCosts("carol", copyCosts.keySet()), null, null, null)
				.hasCreditForMore(JobType.COPY));
	}

	@Test
	public void accountLookups() throws Exception {
		ServerConnection c = connect("dev1");
		// true leaves out 101; offset 1 with limit 2 gives the second and third entries of the
		// full list.
		assertEquals(Arrays.asList("100", "101", "200", "300"), ids(c.getUserSharedAccounts("alice", false, 0, 10)));
		assertEquals(Arrays.asList("100", "200", "300"), ids(c.getUserSharedAccounts("alice", true, 0, 10)));
		assertEquals(Arrays.asList("101", "200"), ids(c.getUserSharedAccounts("alice", false, 1, 2)));
		// "mark" finds 100 and 101; "print" finds 101 with false and nothing with true.
		assertEquals(Arrays.asList("100", "101"), ids(c.searchUserSharedAccounts("alice", false, "mark", true, 0, 10)));
		assertEquals(Arrays.asList("101"), ids(c.searchUserSharedAccounts("alice", false, "print", false, 0, 10)));
		assertEquals(0, c.searchUserSharedAccounts("alice", false, "print", true, 0, 10).size());
		assertEquals("Marketing/Print", c.getSharedAccountByFullCode("alice", "100-01").getFullAccountName());
		SharedAccount parent = c.getSharedAccountByCode("alice", "100", "");
		assertEquals(1, parent.subAccountCount);
		assertEquals("Research", c.getSharedAccountById("frank", "200").parentName);
		// bob gets null for 200 and 100-01, and 300 comes back disabled.
		assertNull(c.getSharedAccountById("bob", "200"));
		assertNull(c.getSharedAccountByFullCode("bob", "100-01"));
		assertFalse(c.getSharedAccountById("bob", "300").enabled);
	}

	@Test
	public void heldJobs() throws Exception {
		ServerConnection c = connect("dev1");
		// alice has two held jobs, the first costing $0.40; offset 1 starts at job 102.
		List<ServerConnection.HeldPrintJob> jobs = c.getUserReleaseStationJobs("alice", 0, 500);
		assertEquals(2, jobs.size());
		assertEquals("$0.40", jobs.get(0).formattedCost);
		assertEquals("102", c.getUserReleaseStationJobs("alice", 1, 500).get(0).printJobId);
		// Releasing 101 charges its 0.40, taking 10.0 to 9.60; 103 gives ERROR for alice, and
		// cancelling 102 empties her list without a charge.
		assertEquals("SUCCESS", c.releaseReleaseStationJob("alice", "101").get("status"));
		assertEquals(9.60, c.getUserDetails("alice").balance, 1e-9);
		assertEquals("ERROR", c.releaseReleaseStationJob("alice", "103").get("status"));
		c.cancelReleaseStationJob("alice", "102");
		assertEquals(0, c.getUserReleaseStationJobs("alice", 0, 500).size());
		assertEquals(9.60, c.getUserDetails("alice").balance, 1e-9);

		// Both release calls refuse carol for lack of credit, so her job stays held.
		assertEquals("NO_CREDIT", c.releaseReleaseStationJob("carol", "103").get("status"));
		assertEquals("NO_CREDIT", c.releaseAllReleaseStationJobs("carol").get("status"));
		assertEquals(1, c.getUserDetails("carol").heldPrintJobCount);

		// frank's password login reports one job released automatically, leaving none held.
		assertEquals(1, c.authenticateUserWithPassword("frank", "frank1").get("autoReleasedJobs"));
		assertEquals(0, c.getUserReleaseStationJobs("frank", 0, 500).size());
	}

	/**
	 * Shared account ids in list order, for comparing with Arrays.asList.
	 */
	private static List<String> ids(List<SharedAccount> accounts) {
		String[] ids = new String[accounts.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = accounts.get(i).sharedAccountId;
		}
		return Arrays.asList(ids);
	}
}
