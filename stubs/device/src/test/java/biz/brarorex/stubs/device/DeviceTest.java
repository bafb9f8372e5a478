/*
 * The panel's jobs, run through the printer stand-in and the accounting server stand-in, started
 * once for the class. The device first has a wrong server port, then saves the right one, then a
 * device name past the server's licence (one device), then its registered name.
 */
package biz.brarorex.stubs.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.stubs.server.AccountingServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceTest {

	private static final int SERVER_PORT = 19193, HTTP_PORT = 19191, PANEL_PORT = 19180;

	private static AccountingServer server;
	private static ServerConnection connection;
	private static Device device;
	private static File txnFile;
	private static double bobBalanceAtStart;
	private static final List<String> statuses = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		Properties data = AccountingServer.load(null);
		data.setProperty("server.port", "" + SERVER_PORT);
		data.setProperty("server.httpPort", "" + HTTP_PORT);
		data.setProperty("config.system.inactivity-timeout-secs", "2");
		data.setProperty("server.licensedDevices", "1");
		server = new AccountingServer(data);
		server.start(true);
		Properties settings = settings();
		connection = new ServerConnection("localhost", SERVER_PORT, 5000);
		connection.registerDevice(settings.getProperty("settings.deviceName"), "SAMSUNG");

		// a transaction a run before left: 3 pages scanned by bob
		File storage = Files.createTempDirectory("device").toFile();
		txnFile = new File(storage, "private/0.txn");
		txnFile.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(txnFile))) {
			out.writeUTF(connection.beginDeviceTransaction("bob", null).transactionId);
			out.writeObject(new ServerConnection.ScanJobDetails("", 3));
		}

		settings.setProperty("panel.port", "" + PANEL_PORT);
		settings.setProperty("settings.serverPort", "" + (SERVER_PORT + 1));
		settings.setProperty("settings.serverPortHttp", "" + HTTP_PORT);
		settings.setProperty("settings.deviceName", "device-2");
		device = new Device(settings, storage);
		device.start();
		awaitStatus(Message.getString("Activator.statusMessage", Message.getString("Activator.failedToConnect", "localhost")));
		device.getPlatform().getBundleConfiguration().putAll(Collections.singletonMap("settings.serverPort", "" + SERVER_PORT));
		awaitStatus(Message.getString("Activator.statusMessage", Message.getString("Activator.licenseExceeded", "SAMSUNG")));
		device.getPlatform().getBundleConfiguration().putAll(Collections.singletonMap("settings.deviceName", "device-1"));
		awaitStatus("ok");
		bobBalanceAtStart = connection.getUserDetails("bob").balance;
	}

	static Properties settings() throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("device.properties")) {
			settings.load(in);
		}
		return settings;
	}

	@AfterClass
	public static void stop() throws Exception {
		device.stop();
		connection.close();
		server.stop();
	}

	private static void awaitStatus(String status) throws Exception {
		for (long end = System.currentTimeMillis() + 40000; !statuses.contains(status); Thread.sleep(100)) {
			assertTrue("no " + status + " in " + statuses, System.currentTimeMillis() < end);
			JSONObject reply = xoa("initStatus", "{}");
			String seen = reply.optBoolean("ok") ? "ok" : reply.getString("message");
			if (!statuses.contains(seen)) {
				statuses.add(seen);
			}
		}
	}

	private static byte[] request(String url, String body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
			return in.readAllBytes();
		}
	}

	private static JSONObject panel(String path, String body) throws Exception {
		return new JSONObject(new String(request("http://127.0.0.1:" + PANEL_PORT + path, body), StandardCharsets.UTF_8));
	}

	private static JSONObject xoa(String name, String json) throws Exception {
		return panel("/papercut/" + name + ".xoa", json);
	}

	private static JSONObject login(String json) throws Exception {
		xoa("init", "{}");
		return xoa("login", json);
	}

	private static JSONObject login(String username, String password) throws Exception {
		return login(new JSONObject().put("username", username).put("password", password).toString());
	}

	private static String release(String action, String jobId) throws Exception {
		return xoa("releaseJob", new JSONObject().put("myaction", action).put("jobId", jobId).toString()).getString("message");
	}

	private static void awaitSessionWithAutoLoginUser(String username, String startTarget) throws Exception {
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put("system.auto-login-user-name", username);
		connection.setDeviceConfigs(config);
		// a saved configuration ends the session; the next one reads the device config anew
		device.getPlatform().getBundleConfiguration().putAll(Collections.<String, String> emptyMap());
		for (long end = System.currentTimeMillis() + 20000; !startTarget.equals(xoa("start", "{}").optString("target")); Thread.sleep(200)) {
			assertTrue(System.currentTimeMillis() < end);
		}
	}

	@Test
	public void startupStatusUntilTheSessionIsUp() {
		assertEquals(Message.getString("Activator.statusMessage", "..."), statuses.get(0));
		assertEquals("ok", statuses.get(statuses.size() - 1));
	}

	@Test
	public void pendingTransactionCommittedAtTheNextStart() {
		assertFalse(txnFile.exists());
		assertEquals(3.00 - 3 * 0.05, bobBalanceAtStart, 0.001);
	}

	@Test
	public void logInWithPassword() throws Exception {
		assertEquals("/papercut/printRelease.xoa", login("bob", "bob1").getString("target"));
		JSONObject failed = login("bob", "wrong");
		assertEquals(Message.getString("LoginProfile.invalidAuth"), failed.getString("message"));
		assertEquals("/papercut/loginChoice.xoa", failed.getString("target"));
		JSONObject noPassword = login("{\"username\":\"bob\"}");
		assertEquals(Message.getString("LoginProfile.invalidAuth"), noPassword.getString("message"));
		assertEquals("/papercut/loginChoice.xoa", noPassword.getString("target"));
	}

	@Test
	public void loginScreenWithTheServersWelcomeAndInitKeepingTheTarget() throws Exception {
		xoa("init", "{}");
		JSONObject values = xoa("loginChoice", "{}").getJSONObject("values");
		assertEquals(AccountingServer.load(null).getProperty("message.welcome"), values.getString("welcomeMessage"));
		assertTrue(values.has("showCard"));
		login("bob", "bob1");
		xoa("init", "{\"target\":\"APP://COPY\"}");
		assertTrue(panel("/device", null).getJSONObject("scanToEmail").isNull("to"));
		xoa("login", "{\"username\":\"bob\",\"password\":\"bob1\"}");
		assertEquals("APP://COPY", xoa("selectAccount", "{}").getString("target"));
	}

	@Test
	public void logInWithIdAndPin() throws Exception {
		assertEquals("/papercut/printRelease.xoa", login("{\"idNumber\":\"5002\",\"pin\":\"1234\"}").getString("target"));
		assertEquals(Message.getString("LoginProfile.pinPrompt"), login("{\"idNumber\":\"5002\"}").getString("message"));
	}

	@Test
	public void idPinReset() throws Exception {
		assertEquals("/papercut/newPin.xoa", login("{\"idNumber\":\"5004\"}").getString("target"));
		JSONObject reset = xoa("login", "{\"newPin\":\"2222\"}");
		assertEquals(Message.getString("LoginProfile.newPinOk"), reset.getString("message"));
		assertEquals("/papercut/printRelease.xoa", reset.getString("target"));
	}

	@Test
	public void autoLoginUser() throws Exception {
		awaitSessionWithAutoLoginUser("frank", "/papercut/autoLogin.xoa");
		try {
			assertEquals("/papercut/printRelease.xoa", login("{}").getString("target"));
			assertEquals("frank", xoa("selectAccount", "{\"accountId\":\"200\"}").getString("username"));
		} finally {
			awaitSessionWithAutoLoginUser("", "/papercut/loginChoice.xoa");
		}
	}

	@Test
	public void accountListPagesAndSearches() throws Exception {
		login("alice", "alice1");
		JSONObject page = xoa("accountList", "{\"pageSize\":2,\"page\":1}");
		assertEquals(3, page.getInt("pages"));
		assertEquals("101", page.getJSONArray("accounts").getJSONObject(0).getString("sharedAccountId"));
		assertTrue(xoa("accountList", "{\"pageSize\":2}").getJSONArray("accounts").isNull(0));
		JSONObject found = xoa("accountList", "{\"pageSize\":5,\"searchtext\":\"Research\"}");
		assertEquals(1, found.getJSONArray("accounts").length());
		assertEquals("200", found.getJSONArray("accounts").getJSONObject(0).getString("sharedAccountId"));
	}

	@Test
	public void accountByCode() throws Exception {
		login("alice", "alice1");
		assertEquals("100", xoa("accountCode", "{\"code\":\"100\"}").getString("accountId"));
		assertEquals("", xoa("accountCode", "{\"code\":\"999\"}").getString("accountId"));
	}

	@Test
	public void selectAccountOutOfCreditOrRestricted() throws Exception {
		login("carol", "carol1");
		assertEquals(Message.getString("TxnProfile.outOfCredit"), xoa("selectAccount", "{}").getString("message"));
		login("dave", "dave1");
		assertEquals("APP://HOME", xoa("selectAccount", "{}").getString("target"));
		assertEquals(Message.getString("TxnProfile.restrictedMultiple"), xoa("selectAccount", "{}").getString("message"));
		xoa("init", "{}");
		JSONObject nobody = xoa("selectAccount", "{}");
		assertFalse(nobody.getBoolean("ok"));
		assertTrue(nobody.getString("message").startsWith("Error: "));
	}

	@Test
	public void deviceLoginGivesTheTransactionAuthority() throws Exception {
		login("bob", "bob1");
		assertTrue(panel("/papercut/login", "domain=PAPERCUT").isNull("user"));
		xoa("selectAccount", "{}");
		JSONObject user = panel("/papercut/login", "domain=PAPERCUT");
		assertEquals("PAPERCUT\\bob", user.getString("user"));
		assertTrue(user.getJSONArray("authorities").toList().contains("PAPERCUT_TXN"));
	}

	@Test
	public void idleLogout() throws Exception {
		xoa("init", "{}");
		assertEquals("LOCAL\\admin", panel("/papercut/login", "domain=LOCAL&username=admin&password=admin").getString("user"));
		xoa("resetLogoutTimer", "{}");
		Thread.sleep(1500);
		assertTrue(xoa("resetLogoutTimer", "{}").getBoolean("ok"));
		Thread.sleep(1200);
		assertFalse(panel("/device", null).isNull("user"));
		Thread.sleep(1500);
		JSONObject state = panel("/device", null);
		assertTrue(state.isNull("user"));
		assertTrue(state.getJSONArray("shown").toList().contains("event logout to loginProvider"));
	}

	@Test
	public void releaseHeldJobs() throws Exception {
		login("alice", "alice1");
		JSONObject list = xoa("releaseJobList", "{\"pageSize\":1,\"page\":1}");
		assertEquals(2, list.getInt("pages"));
		assertEquals("102", list.getJSONArray("jobs").getJSONObject(0).getString("printJobId"));
		assertEquals(Message.getString("ReleaseProfile.jobQueued"), release("release", "101"));
		assertEquals(Message.getString("ReleaseProfile.allQueued"), release("releaseAll", ""));
		assertEquals(0, xoa("releaseJobList", "{\"pageSize\":5}").getJSONArray("jobs").length());
		login("carol", "carol1");
		assertEquals(Message.getString("ReleaseProfile.releaseNoCredit"), release("release", "103"));
		assertEquals(Message.getString("ReleaseProfile.releaseAllNoCredit"), release("releaseAll", ""));
		assertEquals(Message.getString("ReleaseProfile.jobCanceled"), release("cancel", "103"));
		JSONObject noJob = xoa("releaseJob", "{\"myaction\":\"cancel\"}");
		assertFalse(noJob.getBoolean("ok"));
		assertTrue(noJob.getString("message").startsWith("Error: "));
		assertEquals(0, xoa("releaseJobList", "{\"pageSize\":5}").getJSONArray("jobs").length());
	}

	@Test
	public void printReleasePagesAndPortalIcon() throws Exception {
		JSONObject popup = xoa("messagePopup", "{\"message\":\"Done\",\"timeout\":5}");
		assertEquals("Done", popup.getString("message"));
		assertEquals("5", popup.get("timeout"));
		assertFalse(popup.has("target"));
		login("bob", "bob1");
		xoa("selectAccount", "{}");
		JSONObject page = xoa("printReleaseApp", "{}");
		assertTrue(page.getBoolean("in_app"));
		assertTrue(page.getBoolean("txn"));
		JSONObject icon = panel("/device", null).getJSONArray("portal").getJSONObject(0);
		assertEquals("ENABLED", icon.getString("status"));
		assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:" + PANEL_PORT + icon.getString("image")).openConnection()).getResponseCode());
	}

	@Test
	public void footerFromTheServer() throws Exception {
		byte[] original = request("http://127.0.0.1:" + HTTP_PORT + "/custom/device/samsung/footer.png", null);
		byte[] footer = request("http://127.0.0.1:" + PANEL_PORT + "/papercut/footer", null);
		assertArrayEquals(original, footer);
	}
}
