/*
 * Runs the RPC client against a real socket server on a free local port, with a Dispatcher
 * exposing Service under the name "svc". Each test gets a fresh server and client and checks value
 * round trips, fault replies, restarts and client time-outs.
 */
package biz.brarorex.binrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import biz.brarorex.binrpc.client.RPCSocketClient;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.server.Dispatcher;
import biz.brarorex.binrpc.server.RPCSocketServer;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BinRpcTest {
	
	public static class Service {
		public Vector echo(String s, int i, double d, boolean b, Date t, Vector v, Hashtable h) {
			// Returns the arguments in order, so the reply can be compared with the argument array
			// as a list.
			return new Vector(Arrays.asList(s, i, d, b, t, v, h));
		}
		public String fail(String code) throws RPCFault {
			throw new RPCFault(code, "failed on purpose");
		}
		public int connection() {
			// An equal value before and after the faults shows both calls ran on the same thread.
			return (int) Thread.currentThread().getId();
		}
		public int slow() throws InterruptedException {
			slowCalls.incrementAndGet();
			Thread.sleep(600);
			return 1;
		}
	}
	
	/**
	 * Static and shared by all tests; only the time-out test calls slow, and it expects exactly
	 * one call.
	 */
	private static final AtomicInteger slowCalls = new AtomicInteger();
	
	private RPCSocketServer _server;
	private RPCSocketClient _client;
	
	@Before
	public void start() throws Exception {
		// Binding port 0 picks a free port, which is released again so the server can bind it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		Dispatcher dispatcher = new Dispatcher();
		dispatcher.addHandler("svc", new Service());
		_server = new RPCSocketServer(port);
		_server.setHandler(dispatcher);
		_server.start(true);
		_client = new RPCSocketClient("127.0.0.1", port);
	}
	
	@After
	public void stop() {
		_client.close();
		_server.stop();
	}
	
	@Test
	public void everyValueTypeRoundTrips() throws Exception {
		// 70000 characters, each two bytes in UTF-8, so both the character count and the byte
		// count (140000) exceed 65535.
		char[] chunked = new char[70000];
		Arrays.fill(chunked, '\u00e9');
		Vector list = new Vector(Arrays.asList("x\u3053", new String(chunked), -7, -0.25, true, false, new Vector()));
		Hashtable map = new Hashtable();
		map.put("k", list);
		map.put(3, new Date(-1000L));
		// Edge values: an empty string, the smallest int, the largest double and a date before
		// 1970.
		Object[] args = { "", Integer.MIN_VALUE, Double.MAX_VALUE, false, new Date(1234567890123L), list, map };
		// Vector.equals compares element by element with any List, so a Vector reply can equal
		// Arrays.asList.
		assertEquals(Arrays.asList(args), _client.execute("svc.echo", args));
	}
	
	@Test
	public void faultsArriveAndConnectionSurvives() throws Exception {
		Object before = _client.execute("svc.connection", new Vector());
		// Expected codes: a fault thrown by the service keeps its own code, an unknown handler or
		// method gives UNKNOWN_METHOD, and a name without a dot gives PROTOCOL.
		assertFault("NO_CREDIT", "svc.fail", "NO_CREDIT");
		assertFault("UNKNOWN_METHOD", "nobody.fail", "x");
		assertFault("UNKNOWN_METHOD", "svc.missing", "x");
		assertFault("PROTOCOL", "fail", "x");
		assertEquals(before, _client.execute("svc.connection", new Vector()));
	}
	
	@Test
	public void restartRightAfterStopServesCalls() throws Exception {
		// Twenty stop and start cycles on the same port; the final call must still be answered.
		for (int i = 0; i < 20; i++) {
			_server.stop();
			_server.start(true);
		}
		assertEquals(7, ((Vector) _client.execute("svc.echo", new Object[] { "", 7, 0.0, true, new Date(), new Vector(), new Hashtable() })).get(1));
	}
	
	@Test
	public void replyLaterThanTheTimeoutIsNotCalledTwice() throws Exception {
		_client.setTimeoutMillis(200);
		try {
			_client.execute("svc.slow", new Vector());
			fail("no time-out");
		} catch (SocketTimeoutException e) {
			// The 200 ms limit ends the wait before the 600 ms call returns. Sleeping 1000 ms lets
			// that call finish, and a count of one shows the client did not send it again.
			Thread.sleep(1000);
			assertEquals(1, slowCalls.get());
		}
	}
	
	private void assertFault(String code, String method, String arg) throws Exception {
		try {
			_client.execute(method, new Object[] { arg });
			fail("no fault from " + method);
		} catch (RPCFault f) {
			assertEquals(code, f.getCode());
		}
	}
}
