/*
 * Stand-in for the accounting server: the object served under the alias "extDeviceAPI". It has one
 * public method per call that ServerConnection makes, with the argument types it sends
 * (MethodInvoker matches Integer, Double and Boolean as int, double and boolean), and answers from
 * the data file, keeping every change in memory. The protocol has no null, so a value that is not
 * there is left out of the reply. Credentials arrive encrypted with the key of the session and the
 * device.
 */
package biz.brarorex.stubs.server;

import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.encrypt.ExtDeviceEncryptionV1;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;

/**
 * Loads users, accounts and held jobs once from the data file's user., account. and job. keys,
 * then serves every call under one lock, because each public method is synchronized. Calls need a
 * session from beginSession, and most also need the device id that registerDevice bound to that
 * same session, or device() throws INVALID_DEVICE. A begin call opens a transaction against the
 * personal or a shared purse, and completing it removes the transaction and subtracts the cost
 * from that purse, so a transaction id completes at most once. One counter, seeded from the clock,
 * gives the transaction ids and the config-last-updated stamp, which moves at registration and
 * whenever setDeviceConfigs changes a stored value.
 */
public class ExtDeviceApi {

	static class Purse {
		double balance;
		boolean restricted;
	}

	static class User extends Purse {
		String name, password, fullName, email, card, idNo, pin, autoCharge;
		boolean pinChange, disabled, personal, sharedList, sharedCode, color, autoRelease;
	}

	static class Account extends Purse {
		String id, parentName, subName, parentCode, subCode;
		boolean enabled;
		List<String> users;
	}

	static class Job {
		String id, user, document, client, printer;
		int pages;
		double cost;
		Date time;
	}

	static class Device {
		String id, type, lastUpdated;
		final Map<String, String> config = new TreeMap<String, String>();
		final Map<String, String> messages = new TreeMap<String, String>();
	}

	static class Txn {
		final User user;
		final Purse purse;

		Txn(User user, Purse purse) {
			this.user = user;
			this.purse = purse;
		}
	}

	private final Properties _data;
	private final Map<String, User> _users = new TreeMap<String, User>();
	private final Map<String, Account> _accounts = new TreeMap<String, Account>();
	private final Map<String, Job> _jobs = new TreeMap<String, Job>();
	private final Map<String, Device> _devices = new HashMap<String, Device>(); // by name
	private final Map<String, String> _sessions = new HashMap<String, String>(); // session -> device id, "" before registration
	private final Map<String, Txn> _txns = new HashMap<String, Txn>();
	private long _counter = System.currentTimeMillis();

	public ExtDeviceApi(Properties data) throws ParseException {
		_data = data;
		for (String name : ids("user.")) {
			String p = "user." + name + ".";
			User u = new User();
			u.name = name;
			u.password = s(p + "password");
			u.fullName = s(p + "fullName");
			u.email = s(p + "email");
			u.card = s(p + "card");
			u.idNo = s(p + "id");
			u.pin = s(p + "pin");
			u.autoCharge = s(p + "autoCharge");
			u.pinChange = b(p + "pinChange");
			u.disabled = b(p + "disabled");
			u.personal = b(p + "personal");
			u.sharedList = b(p + "sharedList");
			u.sharedCode = b(p + "sharedCode");
			u.color = b(p + "color");
			u.autoRelease = b(p + "autoRelease");
			purse(u, p);
			_users.put(name, u);
		}
		for (String id : ids("account.")) {
			String p = "account." + id + ".";
			Account a = new Account();
			a.id = id;
			a.parentName = s(p + "parentName");
			a.subName = s(p + "subName");
			a.parentCode = s(p + "parentCode");
			a.subCode = s(p + "subCode");
			a.enabled = b(p + "enabled");
			a.users = Arrays.asList(s(p + "users").split("\\s*,\\s*"));
			purse(a, p);
			_accounts.put(id, a);
		}
		for (String id : ids("job.")) {
			String p = "job." + id + ".";
			Job j = new Job();
			j.id = id;
			j.user = s(p + "user");
			j.document = s(p + "document");
			j.client = s(p + "client");
			j.printer = s(p + "printer");
			j.pages = Integer.parseInt(s(p + "pages"));
			j.cost = Double.parseDouble(s(p + "cost"));
			j.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s(p + "time"));
			_jobs.put(id, j);
		}
	}

	// ===== sessions, devices, config ========================================

	public synchronized String beginSession(String protocol, String version, int infoFlags) {
		String session = UUID.randomUUID().toString();
		_sessions.put(session, "");
		return session;
	}

	public synchronized Hashtable<String, Object> registerDevice(String session, String name, String type, String credentials) throws RPCFault {
		session(session);
		Hashtable<String, Object> r = new Hashtable<String, Object>();
		Device d = _devices.get(name);
		if (d != null && !d.type.equals(type)) {
			r.put("errorCode", "DUPLICATE_NAME");
			r.put("errorMessage", "A " + d.type + " device is already registered as " + name);
			return r;
		}
		if (d == null && _devices.size() >= Integer.parseInt(s("server.licensedDevices"))) {
			r.put("errorCode", "NOT_LICENSED");
			r.put("errorMessage", "All " + _devices.size() + " licensed devices are registered");
			return r;
		}
		if (d == null) {
			d = new Device();
			d.id = String.valueOf(_devices.size() + 1);
			d.type = type;
			d.lastUpdated = String.valueOf(++_counter);
			for (String key : keys("config.")) {
				d.config.put(key, s("config." + key));
			}
			for (String key : keys("message.")) {
				d.messages.put(key, s("message." + key));
			}
			_devices.put(name, d);
			System.out.println("Registered device " + name + " (" + type + ") as " + d.id);
		}
		_sessions.put(session, d.id);
		r.put("deviceId", d.id);
		return r;
	}

	public synchronized Vector<Vector<Object>> getAllGlobalConfig(String session) throws RPCFault {
		session(session);
		Vector<Vector<Object>> v = new Vector<Vector<Object>>();
		for (String key : keys("global.")) {
			String value = s("global." + key);
			v.add(pair(key, value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value));
		}
		return v;
	}

	public synchronized Vector<Vector<Object>> getAllDeviceConfig(String session, String deviceId) throws RPCFault {
		Device d = device(session, deviceId);
		Vector<Vector<Object>> v = pairs(d.config);
		v.add(pair("system.config-last-updated", d.lastUpdated));
		return v;
	}

	public synchronized Vector<Vector<Object>> getAllDeviceMessages(String session, String deviceId) throws RPCFault {
		return pairs(device(session, deviceId).messages);
	}

	public synchronized Boolean setDeviceConfigs(String session, String deviceId, Vector<Vector<String>> configs) throws RPCFault {
		Device d = device(session, deviceId);
		if (put(d.config, configs)) {
			d.lastUpdated = String.valueOf(++_counter);
		}
		return Boolean.TRUE;
	}

	public synchronized Boolean setDeviceMessages(String session, String deviceId, Vector<Vector<String>> messages) throws RPCFault {
		put(device(session, deviceId).messages, messages);
		return Boolean.TRUE;
	}

	public synchronized String updateDeviceStatus(String session, String deviceId, boolean inUse, boolean inError, String status) throws RPCFault {
		return device(session, deviceId).lastUpdated;
	}

	public synchronized Boolean writeApplicationLog(String session, String deviceId, String level, String message) throws RPCFault {
		session(session);
		System.out.println("[device " + deviceId + "] " + level + ": " + message);
		return Boolean.TRUE;
	}

	// ===== authentication ===================================================

	public synchronized Hashtable<String, Object> authenticateUserWithPassword(String session, String deviceId, String userName, String password, int infoFlags) throws RPCFault {
		User u = _users.get(decrypt(session, deviceId, userName));
		if (u == null || u.password.isEmpty() || !u.password.equals(decrypt(session, deviceId, password))) {
			return status("FAILED", "Unknown user name or wrong password");
		}
		return login(u, "", false);
	}

	public synchronized String associateCardNoWithUserWithPassword(String session, String deviceId, String userName, String password, String cardNo, int infoFlags) throws RPCFault {
		User u = _users.get(decrypt(session, deviceId, userName));
		String card = decrypt(session, deviceId, cardNo);
		if (u == null || u.password.isEmpty() || !u.password.equals(decrypt(session, deviceId, password)) || find(card, true) != null) {
			return "FAILED";
		}
		if (u.disabled) {
			return "USER_DISABLED";
		}
		u.card = card;
		return "SUCCESS";
	}

	public synchronized Hashtable<String, Object> authenticateUserWithCardNo(String session, String deviceId, String cardNo, String pin, int infoFlags) throws RPCFault {
		User u = find(decrypt(session, deviceId, cardNo), true);
		if (u == null) {
			return status("UNKNOWN_CARD_REQUEST_ASSOCIATION", "Unknown card");
		}
		return login(u, decrypt(session, deviceId, pin), !u.pin.isEmpty() || u.pinChange);
	}

	public synchronized Hashtable<String, Object> authenticateUserWithIDNo(String session, String deviceId, String idNo, String pin, int infoFlags) throws RPCFault {
		User u = find(decrypt(session, deviceId, idNo), false);
		if (u == null) {
			return status("FAILED", "Unknown ID number");
		}
		return login(u, decrypt(session, deviceId, pin), idPinNeeded(session, deviceId, u));
	}

	public synchronized Hashtable<String, Object> resetUserCardPin(String session, String deviceId, String cardNo, String pin, int infoFlags) throws RPCFault {
		return resetPin(find(decrypt(session, deviceId, cardNo), true), decrypt(session, deviceId, pin));
	}

	public synchronized Hashtable<String, Object> resetUserIDPin(String session, String deviceId, String idNo, String pin, int infoFlags) throws RPCFault {
		return resetPin(find(decrypt(session, deviceId, idNo), false), decrypt(session, deviceId, pin));
	}

	public synchronized Hashtable<String, Object> getUserDetails(String session, String deviceId, String userName, int infoFlags) throws RPCFault {
		device(session, deviceId);
		User u = user(userName);
		int held = 0;
		for (Job j : _jobs.values()) {
			held += j.user.equals(u.name) ? 1 : 0;
		}
		Hashtable<String, Object> r = new Hashtable<String, Object>();
		r.put("fullName", u.fullName);
		r.put("emailAddress", u.email);
		r.put("balance", u.balance);
		r.put("canChargePersonal", u.personal);
		r.put("canChargeSharedFromList", u.sharedList);
		r.put("canChargeSharedWithCode", u.sharedCode);
		r.put("hasAdvancedAccountOptions", Boolean.FALSE);
		r.put("autoChargeToSharedWithId", u.autoCharge);
		r.put("costMultiplier", 1d);
		r.put("canColorCopy", u.color);
		r.put("heldPrintJobCount", held);
		return r;
	}

	// ===== transactions and costs ===========================================

	public synchronized Hashtable<String, Object> beginCopierTransaction(String session, String deviceId, String userName, String accountId) throws RPCFault {
		return begin(session, deviceId, userName, accountId, "copierTransactionId");
	}

	public synchronized Hashtable<String, Object> beginDeviceTransaction(String session, String deviceId, String userName, String accountId) throws RPCFault {
		return begin(session, deviceId, userName, accountId, "transactionId");
	}

	public synchronized Boolean completeCopierTransactionWithCopyDetails(String session, String deviceId, String txnId, double costOverride, Vector<Vector<Object>> copies, String comment, String invoiced) throws RPCFault {
		Vector<Vector<Object>> jobs = new Vector<Vector<Object>>();
		for (Vector<Object> c : copies) {
			Vector<Object> job = new Vector<Object>(c);
			job.add(0, "COPY");
			jobs.add(job);
		}
		return completeDeviceTransaction(session, deviceId, txnId, costOverride, jobs, comment, invoiced);
	}

	public synchronized Boolean completeDeviceTransaction(String session, String deviceId, String txnId, double costOverride, Vector<Vector<Object>> jobs, String comment, String invoiced) throws RPCFault {
		device(session, deviceId);
		Txn t = _txns.remove(txnId);
		if (t == null) {
			throw new RPCFault("ERROR", "No open transaction " + txnId);
		}
		double cost = 0;
		for (Vector<Object> j : jobs) {
			String type = (String) j.get(0);
			cost += "COPY".equals(type) ? pagePrice((String) j.get(1), (Boolean) j.get(2), (Boolean) j.get(3)) * (Integer) j.get(4)
					: volumeCost(type.toLowerCase(Locale.ROOT), (Integer) j.get(2));
		}
		if (costOverride >= 0) {
			cost = costOverride;
		}
		t.purse.balance -= cost;
		System.out.println("Transaction " + txnId + " of " + t.user.name + " charged " + money(cost) + ", balance " + money(t.purse.balance) + " " + comment);
		return Boolean.TRUE;
	}

	public synchronized Vector<Vector<Object>> calculateCopierPageCosts(String session, String deviceId, String userName, Vector<Vector<Object>> priceLines) throws RPCFault {
		device(session, deviceId);
		user(userName);
		Vector<Vector<Object>> r = new Vector<Vector<Object>>();
		for (Vector<Object> pl : priceLines) {
			Vector<Object> v = new Vector<Object>(pl);
			v.add(pagePrice((String) pl.get(0), (Boolean) pl.get(1), (Boolean) pl.get(2)));
			r.add(v);
		}
		return r;
	}

	public synchronized Double calculateCopierPageCost(String session, String deviceId, String userName, String paperSize, boolean grayScale, boolean duplex) throws RPCFault {
		device(session, deviceId);
		user(userName);
		return pagePrice(paperSize, duplex, grayScale);
	}

	public synchronized Double calculateCopierJobCost(String session, String deviceId, String userName, Vector<Vector<Object>> copies) throws RPCFault {
		device(session, deviceId);
		user(userName);
		double cost = 0;
		for (Vector<Object> c : copies) {
			cost += pagePrice((String) c.get(0), (Boolean) c.get(1), (Boolean) c.get(2)) * (Integer) c.get(3);
		}
		return cost;
	}

	public synchronized Hashtable<String, Object> getScanCostModel(String session, String deviceId, String userName) throws RPCFault {
		return costModel(session, deviceId, userName, "scan.");
	}

	public synchronized Hashtable<String, Object> getFaxCostModel(String session, String deviceId, String userName) throws RPCFault {
		return costModel(session, deviceId, userName, "fax.");
	}

	// ===== shared accounts ==================================================

	public synchronized Vector<Vector<Object>> getUserSharedAccounts(String session, String userName, boolean parentsOnly, int infoLevel, int offset, int limit) throws RPCFault {
		return searchUserSharedAccountsByName(session, userName, parentsOnly, "", true, infoLevel, offset, limit);
	}

	public synchronized Vector<Vector<Object>> searchUserSharedAccountsByName(String session, String userName, boolean parentsOnly, String search, boolean startsWith, int infoLevel, int offset, int limit) throws RPCFault {
		session(session);
		User u = user(userName);
		String q = search.toLowerCase(Locale.ROOT);
		List<Vector<Object>> found = new ArrayList<Vector<Object>>();
		for (Account a : _accounts.values()) {
			String name = (a.subName.isEmpty() ? a.parentName : a.parentName + "/" + a.subName).toLowerCase(Locale.ROOT);
			if (mayUse(u, a) && (!parentsOnly || a.subName.isEmpty()) && (startsWith ? name.startsWith(q) : name.contains(q))) {
				found.add(toVector(a));
			}
		}
		return new Vector<Vector<Object>>(found.subList(Math.min(offset, found.size()), Math.min(found.size(), offset + limit)));
	}

	public synchronized Vector<Object> getSharedAccountByFullCode(String session, String userName, String code, int infoLevel) throws RPCFault {
		session(session);
		User u = user(userName);
		for (Account a : _accounts.values()) {
			if (mayUse(u, a) && code.equals(a.subCode.isEmpty() ? a.parentCode : a.parentCode + "-" + a.subCode)) {
				return toVector(a);
			}
		}
		return new Vector<Object>();
	}

	public synchronized Vector<Object> getSharedAccountByCode(String session, String userName, String parentCode, String subCode, int infoLevel) throws RPCFault {
		session(session);
		User u = user(userName);
		for (Account a : _accounts.values()) {
			if (mayUse(u, a) && a.parentCode.equals(parentCode) && a.subCode.equals(subCode)) {
				return toVector(a);
			}
		}
		return new Vector<Object>();
	}

	public synchronized Vector<Object> getSharedAccountById(String session, String userName, String accountId, int infoLevel) throws RPCFault {
		session(session);
		Account a = _accounts.get(accountId);
		return a != null && mayUse(user(userName), a) ? toVector(a) : new Vector<Object>();
	}

	// ===== held print jobs ==================================================

	public synchronized Vector<Vector<Object>> getUserReleaseStationJobs(String session, String deviceId, String userName, int infoLevel, int offset, int limit) throws RPCFault {
		device(session, deviceId);
		User u = user(userName);
		List<Vector<Object>> found = new ArrayList<Vector<Object>>();
		for (Job j : _jobs.values()) {
			if (j.user.equals(u.name)) {
				found.add(new Vector<Object>(Arrays.<Object>asList(j.id, j.document, j.pages, money(j.cost), j.client, j.user, j.printer, j.cost, j.time)));
			}
		}
		return new Vector<Vector<Object>>(found.subList(Math.min(offset, found.size()), Math.min(found.size(), offset + limit)));
	}

	public synchronized Hashtable<String, String> releaseReleaseStationJob(String session, String deviceId, String userName, String jobId) throws RPCFault {
		device(session, deviceId);
		User u = user(userName);
		Job j = _jobs.get(jobId);
		Hashtable<String, String> r = new Hashtable<String, String>();
		if (j == null || !j.user.equals(u.name)) {
			r.put("status", "ERROR");
			r.put("statusMessage", "No held job " + jobId + " of " + userName);
		} else {
			r.put("status", release(u, j));
		}
		return r;
	}

	public synchronized Hashtable<String, String> releaseAllReleaseStationJobs(String session, String deviceId, String userName) throws RPCFault {
		device(session, deviceId);
		int[] released = releaseAll(user(userName));
		Hashtable<String, String> r = new Hashtable<String, String>();
		r.put("status", released[0] < released[1] ? "NO_CREDIT" : "SUCCESS");
		r.put("statusMessage", "Released " + released[0] + " of " + released[1] + " jobs");
		return r;
	}

	public synchronized Boolean cancelReleaseStationJob(String session, String deviceId, String userName, String jobId) throws RPCFault {
		device(session, deviceId);
		Job j = _jobs.get(jobId);
		if (j == null || !j.user.equals(user(userName).name)) {
			throw new RPCFault("ERROR", "No held job " + jobId + " of " + userName);
		}
		_jobs.remove(jobId);
		System.out.println("Cancelled job " + jobId + " " + j.document);
		return Boolean.TRUE;
	}

	// ===== helpers ==========================================================

	private void session(String session) throws RPCFault {
		if (!_sessions.containsKey(session)) {
			throw new RPCFault("INVALID_SESSION", "Unknown session " + session);
		}
	}

	private Device device(String session, String deviceId) throws RPCFault {
		session(session);
		for (Device d : _devices.values()) {
			if (d.id.equals(deviceId) && deviceId.equals(_sessions.get(session))) {
				return d;
			}
		}
		throw new RPCFault("INVALID_DEVICE", "Device " + deviceId + " is not registered in this session");
	}

	private User user(String userName) throws RPCFault {
		User u = _users.get(userName);
		if (u == null) {
			throw new RPCFault("UNKNOWN_USER", "Unknown user " + userName);
		}
		return u;
	}

	private String decrypt(String session, String deviceId, String value) throws RPCFault {
		device(session, deviceId);
		return ExtDeviceEncryptionV1.decrypt(ExtDeviceEncryptionV1.generateKey(session, deviceId), value);
	}

	private User find(String number, boolean card) {
		for (User u : _users.values()) {
			if (!number.isEmpty() && number.equals(card ? u.card : u.idNo)) {
				return u;
			}
		}
		return null;
	}

	private boolean idPinNeeded(String session, String deviceId, User u) throws RPCFault {
		return !u.pin.isEmpty() || u.pinChange || "Y".equals(device(session, deviceId).config.get("system.auth-id-login-requires-pin"));
	}

	private Hashtable<String, Object> login(User u, String pin, boolean pinNeeded) {
		if (u.disabled) {
			return status("USER_DISABLED", "User " + u.name + " is disabled");
		} else if (pinNeeded && (u.pin.isEmpty() || u.pinChange)) {
			return status("NEW_PIN_REQUIRED", "A new PIN must be set");
		} else if (pinNeeded && pin.isEmpty()) {
			return status("PIN_REQUIRED", "A PIN is required");
		} else if (pinNeeded && !pin.equals(u.pin)) {
			return status("FAILED", "Wrong PIN");
		}
		Hashtable<String, Object> r = status("SUCCESS", "");
		r.put("userName", u.name);
		r.put("autoReleasedJobs", u.autoRelease ? releaseAll(u)[0] : 0);
		return r;
	}

	private Hashtable<String, Object> resetPin(User u, String pin) {
		if (u == null || u.disabled || (!u.pin.isEmpty() && !u.pinChange)) {
			return status("INVALID_CREDENTIALS", "This card or ID number may not set a new PIN");
		}
		if (!pin.matches("\\d{4,}")) {
			return status("INVALID_PIN", "A PIN has at least 4 digits");
		}
		u.pin = pin;
		u.pinChange = false;
		return login(u, pin, true);
	}

	private Hashtable<String, Object> begin(String session, String deviceId, String userName, String accountId, String idKey) throws RPCFault {
		device(session, deviceId);
		User u = user(userName);
		Account a = _accounts.get(accountId);
		Purse purse;
		if (u.disabled) {
			return status("ACCESS_DENIED", "User " + userName + " is disabled");
		} else if (accountId.isEmpty()) {
			purse = u.personal ? u : null;
		} else {
			purse = a != null && a.enabled && mayUse(u, a) ? a : null;
		}
		if (purse == null) {
			return status("ACCESS_DENIED", userName + " may not charge " + (accountId.isEmpty() ? "the personal account" : "account " + accountId));
		}
		String id = String.valueOf(++_counter);
		_txns.put(id, new Txn(u, purse));
		Hashtable<String, Object> r = status("SUCCESS", "");
		r.put(idKey, id);
		r.put("balance", purse.balance);
		r.put("availableCredit", purse.restricted ? Math.max(0d, purse.balance) : -1d);
		return r;
	}

	private boolean mayUse(User u, Account a) {
		return a.users.contains(u.name) || a.users.contains("*");
	}

	private Vector<Object> toVector(Account a) {
		int subs = 0;
		for (Account s : _accounts.values()) {
			subs += a.subName.isEmpty() && !s.subName.isEmpty() && s.parentCode.equals(a.parentCode) ? 1 : 0;
		}
		return new Vector<Object>(Arrays.<Object>asList(a.id, a.parentName, a.subName, a.enabled, a.parentCode, a.subCode, subs, "", ""));
	}

	private String release(User u, Job j) {
		if (u.restricted && u.balance + 0.0001 < j.cost) {
			return "NO_CREDIT";
		}
		u.balance -= j.cost;
		_jobs.remove(j.id);
		System.out.println("Released job " + j.id + " " + j.document + " to " + j.printer + ", " + u.name + " charged " + money(j.cost));
		return "SUCCESS";
	}

	/** Returns the number of released jobs and the number of held jobs. */
	private int[] releaseAll(User u) {
		int[] r = new int[2];
		for (Job j : new ArrayList<Job>(_jobs.values())) {
			if (j.user.equals(u.name)) {
				r[1]++;
				r[0] += "SUCCESS".equals(release(u, j)) ? 1 : 0;
			}
		}
		return r;
	}

	private double pagePrice(String paperSize, boolean duplex, boolean grayScale) {
		String price = s("price." + paperSize.toUpperCase(Locale.ROOT) + (duplex ? ".duplex" : ".simplex") + (grayScale ? ".gray" : ".color"));
		if (!price.isEmpty()) {
			return Double.parseDouble(price);
		}
		double min = Double.MAX_VALUE; // an unknown price line costs the cheapest page
		for (String key : keys("price.")) {
			min = Math.min(min, Double.parseDouble(s("price." + key)));
		}
		return min;
	}

	private double volumeCost(String kind, int pages) {
		double perPage = Double.parseDouble(s(kind + ".costPerPage"));
		int limit = Integer.parseInt(s(kind + ".volumePageLimit"));
		if (limit >= 0 && pages > limit) {
			return limit * perPage + (pages - limit) * Double.parseDouble(s(kind + ".volumeCostPerPage"));
		}
		return pages * perPage;
	}

	private Hashtable<String, Object> costModel(String session, String deviceId, String userName, String kind) throws RPCFault {
		device(session, deviceId);
		user(userName);
		Hashtable<String, Object> r = new Hashtable<String, Object>();
		r.put("costPerPage", Double.valueOf(s(kind + "costPerPage")));
		r.put("volumePageLimit", Integer.valueOf(s(kind + "volumePageLimit")));
		r.put("volumeCostPerPage", Double.valueOf(s(kind + "volumeCostPerPage")));
		return r;
	}

	private String money(double amount) {
		return s("global.currency-symbol") + String.format(Locale.ROOT, "%." + s("global.balance-decimals") + "f", amount).replace(".", s("global.decimal-symbol"));
	}

	private static Hashtable<String, Object> status(String status, String message) {
		Hashtable<String, Object> r = new Hashtable<String, Object>();
		r.put("status", status);
		r.put("statusMessage", message);
		return r;
	}

	private static Vector<Object> pair(String name, Object value) {
		return new Vector<Object>(Arrays.asList(name, value));
	}

	private static Vector<Vector<Object>> pairs(Map<String, String> map) {
		Vector<Vector<Object>> v = new Vector<Vector<Object>>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (!e.getValue().isEmpty()) {
				v.add(pair(e.getKey(), e.getValue()));
			}
		}
		return v;
	}

	/** Stores the name-value pairs and tells whether any value changed. */
	private static boolean put(Map<String, String> map, Vector<Vector<String>> pairs) {
		boolean changed = false;
		for (Vector<String> p : pairs) {
			changed |= !p.get(1).equals(map.put(p.get(0), p.get(1)));
		}
		return changed;
	}

	private void purse(Purse purse, String prefix) {
		purse.balance = s(prefix + "balance").isEmpty() ? 0 : Double.parseDouble(s(prefix + "balance"));
		purse.restricted = b(prefix + "restricted");
	}

	/** The keys that start with the prefix, without it. */
	private TreeSet<String> keys(String prefix) {
		TreeSet<String> keys = new TreeSet<String>();
		for (String key : _data.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				keys.add(key.substring(prefix.length()));
			}
		}
		return keys;
	}

	/** The names of the records whose keys start with the prefix: the part up to the next dot. */
	private TreeSet<String> ids(String prefix) {
		TreeSet<String> ids = new TreeSet<String>();
		for (String key : keys(prefix)) {
			ids.add(key.substring(0, key.indexOf('.')));
		}
		return ids;
	}

	private String s(String key) {
		return _data.getProperty(key, "").trim();
	}

	private boolean b(String key) {
		return "Y".equalsIgnoreCase(s(key));
	}
}
