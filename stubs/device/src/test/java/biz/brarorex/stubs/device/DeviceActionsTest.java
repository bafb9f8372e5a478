/*
 * The device's part: card swipes, copy, print, scan and fax jobs charged through the application's
 * quota context provider, the remote setup pages and the scan-to-email address, run through the
 * printer stand-in and the accounting server stand-in, started once for the class.
 */
package biz.brarorex.stubs.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.stubs.server.AccountingServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.Authentication;

public class DeviceActionsTest {

	private static final int SERVER_PORT = 29193, PANEL_PORT = 29180;
	private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));

	private static AccountingServer server;
	private static ServerConnection connection;
	private static Device device;
	private static int status;

	@BeforeClass
	public static void start() throws Exception {
		Properties data = AccountingServer.load(null);
		data.setProperty("server.port", "" + SERVER_PORT);
		data.setProperty("server.httpPort", "" + (SERVER_PORT + 1));
		data.setProperty("config.ext-device.samsung.email.personalized-destination", "Y");
		server = new AccountingServer(data);
		server.start(true);
		connection = new ServerConnection("localhost", SERVER_PORT, 5000);
		Properties settings = DeviceTest.settings();
		connection.registerDevice(settings.getProperty("settings.deviceName"), "SAMSUNG");
		settings.setProperty("panel.port", "" + PANEL_PORT);
		settings.setProperty("settings.serverPort", "" + SERVER_PORT);
		device = new Device(settings, Files.createTempDirectory("device").toFile());
		device.start();
		awaitSession(null);
	}

	@AfterClass
	public static void stop() throws Exception {
		device.stop();
		connection.close();
		server.stop();
	}

	/** The device session, once there is one other than that given. */
	private static Object awaitSession(Object old) throws Exception {
		for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
			List<DeviceSession> sessions = device.getPlatform().services(DeviceSession.class);
			if (!sessions.isEmpty() && sessions.get(0) != old) {
				return sessions.get(0);
			}
			assertTrue(System.currentTimeMillis() < end);
		}
	}

	private static String request(String path, String body, String authorization) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + PANEL_PORT + path).openConnection();
		if (authorization != null) {
			http.setRequestProperty("Authorization", authorization);
		}
		if (body != null) {
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		status = http.getResponseCode();
		try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static JSONObject xoa(String name, String json) throws Exception {
		return new JSONObject(request("/papercut/" + name + ".xoa", json, null));
	}

	/** Swipes the card at the login screen; the panel's login reply, once the swiped card is gone. */
	private static JSONObject swipe(String card) throws Exception {
		xoa("init", "{}");
		JSONObject login = new JSONObject(request("/device/swipe?card=" + card, null, null)).getJSONObject("login");
		Thread.sleep(1100);
		return login;
	}

	private static JSONObject job(String query) throws Exception {
		return new JSONObject(request("/device/job?" + query, null, null));
	}

	/** Logs the user in on the panel, with the personal account, and at the device. */
	private static void deviceLogin(String username, String password) throws Exception {
		xoa("init", "{}");
		xoa("login", new JSONObject().put("username", username).put("password", password).toString());
		xoa("selectAccount", "{}");
		request("/papercut/login", "domain=PAPERCUT", null);
	}

	/** What the user was charged once logged out and the transaction committed. */
	private static double chargedAtLogout(String username, double before) throws Exception {
		xoa("init", "{}");
		for (long end = System.currentTimeMillis() + 10000; connection.getUserDetails(username).balance == before; Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		return before - connection.getUserDetails(username).balance;
	}

	@Test
	public void logInWithACard() throws Exception {
		assertEquals("/papercut/printRelease.xoa", swipe("1001").getString("target"));
		xoa("init", "{}");
		assertEquals("ok", xoa("mockCardReader", "{\"cardNo\":\"1001\"}").getString("msg"));
		assertEquals("/papercut/printRelease.xoa", xoa("login", "{}").getString("target"));
		Thread.sleep(1100);
	}

	@Test
	public void cardWithPinNewPinAndUnknownCard() throws Exception {
		assertEquals("/papercut/cardPin.xoa", swipe("2002").getString("target"));
		assertEquals("/papercut/printRelease.xoa", xoa("login", "{\"cardPin\":\"1234\"}").getString("target"));
		assertEquals("/papercut/newPin.xoa", swipe("4004").getString("target"));
		assertEquals(Message.getString("LoginProfile.newPinOk"), xoa("login", "{\"newPin\":\"2222\"}").getString("message"));
		assertEquals("/papercut/cardAssociation.xoa", swipe("7007").getString("target"));
		JSONObject associated = xoa("login", "{\"assocUsername\":\"carol\",\"assocPassword\":\"carol1\"}");
		assertEquals(Message.getString("LoginProfile.cardAssociated"), associated.getString("message"));
		assertEquals("carol", connection.authenticateUserWithCard("7007", "").get("userName"));
	}

	@Test
	public void copiesChargedWithThePriceOfTheirPriceLines() throws Exception {
		double before = connection.getUserDetails("bob").balance;
		deviceLogin("bob", "bob1");
		assertEquals(5, job("kind=copy&pages=5&paper=297x420&duplex=true").getInt("allowed"));
		assertEquals(5 * 0.16, chargedAtLogout("bob", before), 0.001);
		before = connection.getUserDetails("bob").balance;
		deviceLogin("bob", "bob1");
		assertEquals(2, job("kind=copy&pages=2&paper=279x432").getInt("allowed"));
		assertEquals(2 * 0.20, chargedAtLogout("bob", before), 0.001);
	}

	@Test
	public void copyStoppedPastTheCredit() throws Exception {
		double before = connection.getUserDetails("alice").balance;
		deviceLogin("alice", "alice1");
		JSONObject copy = job("kind=copy&pages=30&paper=210x297&colour=true");
		assertEquals((int) (before / 0.50), copy.getInt("allowed"));
		assertEquals(Message.getString("JobTracker.alert") + ": " + Message.getString("JobTracker.insufficientCredit"), copy.getJSONArray("alerts").get(0));
	}

	@Test
	public void adminAllowedEverything() throws Exception {
		xoa("init", "{}");
		request("/papercut/login", "domain=LOCAL&username=admin&password=admin", null);
		assertEquals(1000, job("kind=print&pages=1000&paper=210x297").getInt("allowed"));
	}

	@Test
	public void scanAndFaxCharged() throws Exception {
		double before = connection.getUserDetails("bob").balance;
		deviceLogin("bob", "bob1");
		assertEquals(3, job("kind=scan&pages=3").getInt("allowed"));
		assertEquals(2, job("kind=fax&pages=2").getInt("allowed"));
		assertEquals(3 * 0.05 + 2 * 0.20, chargedAtLogout("bob", before), 0.001);
	}

	/** The device's functions set on the server; the session that has them. */
	private static void deviceFunctions(String functions) throws Exception {
		Object session = awaitSession(null);
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put("system.device-function", functions);
		connection.setDeviceConfigs(config);
		// a saved configuration ends the session; the next one reads the device config anew
		device.getPlatform().getBundleConfiguration().putAll(Collections.<String, String> emptyMap());
		awaitSession(session);
	}

	@Test
	public void untrackedAllowedAndNoTransactionDenied() throws Exception {
		deviceLogin("bob", "bob1");
		Authentication bob = device.getPlatform().getPanelAuthentication();
		// a job of bob's that asks for its pages once his session has ended
		deviceFunctions("COPIER,SCANNER");
		try {
			Jobs jobs = new Jobs(device.getPlatform(), device.getPlatform()::jobCreated);
			assertEquals(4, jobs.run(bob, "fax", 4, 0, 0, false, false).getInt("allowed"));
			assertEquals(0, jobs.run(bob, "copy", 4, 210, 297, false, false).getInt("allowed"));
		} finally {
			deviceFunctions("COPIER,SCANNER,FAX,RELEASE_STATION");
		}
	}

	@Test
	public void scanToEmailAddressFilled() throws Exception {
		xoa("init", "{}");
		xoa("login", "{\"username\":\"bob\",\"password\":\"bob1\"}");
		assertEquals("bob@example.com", new JSONObject(request("/device", null, null)).getJSONObject("scanToEmail").getString("to"));
	}

	@Test
	public void setupShownSavedAndItsLogDownloaded() throws Exception {
		request("/papercut_config/setup.sws", null, null);
		assertEquals(401, status);
		assertTrue(request("/papercut_config/setup.sws", null, ADMIN).contains("name=\"f_deviceName\" value=\"device-1\""));
		String rejected = request("/papercut_config/setup.sws", "f_deviceName=device-1&f_serverPort=99999", ADMIN);
		assertTrue(rejected.contains("<p>Invalid port number.</p>"));
		assertTrue(rejected.contains("name=\"f_serverPort\" value=\"99999\""));
		Object session = awaitSession(null);
		assertTrue(request("/papercut_config/setup.sws", "f_deviceName=device-1&f_serverPortHttp=029194", ADMIN).contains("<p>Settings have been applied</p>"));
		awaitSession(session);
		assertTrue(request("/papercut_config/setup.sws", null, ADMIN).contains("name=\"f_serverPortHttp\" value=\"29194\""));
		assertTrue(request("/papercut_config/downloadLog.sws", null, ADMIN).contains("Starting: "));
	}
}
