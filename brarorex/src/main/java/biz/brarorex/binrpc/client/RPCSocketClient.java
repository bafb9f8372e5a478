/*
 * Sends binary RPC calls over one reusable TCP socket and returns the decoded replies. Each
 * execute call runs doExecute, which opens the socket lazily in ensureConnected, writes the call
 * with the Serializer, and reads the reply with the Deserializer bound to the same streams. The
 * socket, the streams and the two codec objects are shared state that closeAndCleanup nulls
 * together, so the next call reconnects. Every public entry point is synchronized, which keeps one
 * request and its reply on the wire at a time.
 */
package biz.brarorex.binrpc.client;

import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.IOUtils;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.common.Serializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class RPCSocketClient {
	//============================== Member Variables ===========================
	private String	_host;
	private int	_port;
	/**
	 * Used both as the overall connect deadline and as the socket read timeout.
	 */
	private int	_timeoutMillis;
	private boolean	_keepAlive;
	/**
	 * Extra attempts after a refused connection, so the default of 3 allows four connects.
	 */
	private int	_connectRetries;
	
	private Socket	_socket;
	private InputStream	_is;
	private OutputStream	_os;
	
	private Serializer	_serializer;
	private Deserializer	_deserializer;
	
	
	//============================== Constructors ===============================
	public RPCSocketClient(String host, int port) {
		_host = host;
		_port = port;
		_keepAlive = true;
		_timeoutMillis = 30*1000;
		_connectRetries = 3;
	}
	
	
	//============================== Getters/Setters ===========================
	public int getConnectRetries() {
		return _connectRetries;
		}
	
	public void setConnectRetries(int connectRetries) {
		this._connectRetries = connectRetries;
		}

	public int getTimeoutMillis() {
		return _timeoutMillis;
		}
	
	public void setTimeoutMillis(int timeoutMillis) {
		_timeoutMillis = timeoutMillis;
		}
	
	public boolean isKeepAlive() {
		return _keepAlive;
		}
	
	public void setKeepAlive(boolean keepAlive) {
		this._keepAlive = keepAlive;
		}
	
	
	//============================== Public Methods =============================
	public synchronized Object execute(String method, Vector args) throws IOException, RPCFault {
		return doExecute(method, args);
		}
	
	public synchronized Object execute(String method, Object[] args) throws IOException, RPCFault {
		return doExecute(method, args);
		}
	
	public synchronized void close() {
		closeAndCleanup();
		}
	
	
	//============================== Private Methods ============================
	private Object doExecute(String method, Object args) throws IOException, RPCFault {
		ensureConnected();
		boolean sentRequest = false;
		try {
			sendRequest(method, args);
			sentRequest = true;
			}
		catch (IOException e) {
			// Any IOException from writing or from peeking at the reply lands here. With
			// keep-alive the server may have closed the idle connection, so the request is resent
			// once on a fresh socket, and a second failure propagates. A read time-out means the
			// server has the call, so it is not resent.
			if (!_keepAlive || e instanceof SocketTimeoutException) {
				throw e;
				}
			closeAndCleanup();
			ensureConnected();
			sendRequest(method, args);
			sentRequest = true;
			}
		finally {
			// Also reached when sendRequest throws IllegalArgumentException, because part of the
			// call may already sit in the output buffer.
			if (!sentRequest) {
				closeAndCleanup(); //If any exception occurs, we are unsure of our position in the stream, so we need to cleanup.
				}
			}
		// readReply consumes a fault through its closing 'z' before throwing RPCFault, so the
		// stream stays aligned and the connection survives a fault.
		boolean closeConnection = !_keepAlive;
		try {
			return _deserializer.readReply();
			}
		catch (RPCFault rpcFault) { //RPCFault doesn't invalidate the connection.
			throw rpcFault;
			}
		catch (IOException ioe) {
			closeConnection = true;
			throw ioe;
			}
		catch (RuntimeException rte) {
			closeConnection = true;
			throw rte;
			}
		finally {
			if (closeConnection) {
				closeAndCleanup(); //If any exception occurs, we are unsure of our position in the stream, so we need to cleanup.
				}
			}
		}
	
	private void sendRequest(String method, Object args) throws IOException {
		if (args == null) {
			throw new IllegalArgumentException("Args cannot be null.");
			}
		else if (args instanceof Vector) {
			_serializer.call(method, (Vector)args);
			}
		else if (args instanceof Object[]) {
			_serializer.call(method, (Object[])args);
			}
		else {
			throw new IllegalArgumentException("Invalid type for arguments, must be Vector or Object[].");
			}
		_os.flush();
		
		// BufferedInputStream supports mark, so this always runs for sockets opened by
		// ensureConnected. The read blocks up to the socket timeout, and reset leaves the byte for
		// the Deserializer, which reads the same stream.
		if (_is.markSupported()) {
			//Peek at the first byte of the reply, so that a connection closed by the server
			//is detected here and the request can be resent on a new connection.
			_is.mark(1);
			int b = _is.read();
			if ( b < 0 ) {
				throw new IOException("Server closed the connection.");
				}
			_is.reset();
			}
		}
	
	private void ensureConnected() throws IOException {
		int tries = 0;
		long startTime = System.currentTimeMillis();
		// Only ConnectException is retried, after a 100 ms sleep, and other IOExceptions propagate
		// at once. With the defaults, four refusals rethrow the last ConnectException.
		while (_socket == null) {
			try {
				_socket = new Socket(_host, _port);
				// A connect that succeeds after the deadline is closed and reported as a time-out.
				if (System.currentTimeMillis() > startTime + _timeoutMillis) {
					closeAndCleanup();
					throw new IOException("Connection time-out after " + _timeoutMillis + " ms");
					}
				_socket.setSoTimeout(_timeoutMillis);
				_is = new BufferedInputStream(_socket.getInputStream());
				_os = new BufferedOutputStream(_socket.getOutputStream());
				_serializer = new Serializer(_os);
				_deserializer = new Deserializer(_is);
				}
			catch (ConnectException e) {
				if (tries < _connectRetries) {
					//Sleep and retry.
					try {
						Thread.sleep(100);
						}
					catch (InterruptedException e2) {
						// Keep the interrupt for the caller and stop retrying.
						Thread.currentThread().interrupt();
						throw e;
						}
					tries++;
					if (System.currentTimeMillis() > startTime + _timeoutMillis) {
						throw new IOException("Connection time-out after " + _timeoutMillis + " ms. Attempts: " + tries);
						}
					}
					//Else rethrow exception. We have exhausted our retries.
				else {
					throw e;
					}
				}
			}
		}
	
	private void closeAndCleanup() {
		IOUtils.closeQuietly(_is);
		IOUtils.closeQuietly(_os);
		IOUtils.closeQuietly(_socket);
		// Nulling the fields is what makes the next ensureConnected open a new socket.
		_socket = null;
		_os = null;
		_is = null;
		_serializer = null;
		_deserializer = null;
		}
	}
