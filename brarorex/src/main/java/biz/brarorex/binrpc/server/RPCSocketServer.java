/*
 * Accepts TCP connections on a fixed port and serves each one on its own thread through the
 * inherited executeForever loop. start binds the port, retrying briefly, then launches an accept
 * thread. stop clears the running flag and closes and forgets the listening socket, which makes the
 * blocked accept fail so the loop can end. start and stop are synchronized; the accept thread reads
 * the volatile _running and keeps to the socket it was started with.
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.IOUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class RPCSocketServer extends RPCServer {
	
//	=================================================================================
	
	private int _port;

	/**
	 * Read timeout applied to each accepted client socket. Zero means no timeout, as in
	 * Socket.setSoTimeout.
	 */
	private int _socketTimeoutMillis = 2 * 60 * 1000; // Default 2 min
	
	private transient volatile ServerSocket _serverSocket = null;
	private transient volatile boolean _running = false;
	
//	=================================================================================
	
	public RPCSocketServer(int port) {
		super();
		_port = port;
	}
	
//	=================================================================================
	
	public int getSocketTimeoutMillis() {
		return _socketTimeoutMillis;
	}

	public void setSocketTimeoutMillis(int socketTimeoutMillis) {
		// Negative values are clamped to 0, which disables the timeout. A new value affects only
		// connections accepted after it is set.
		if (socketTimeoutMillis < 0) {
			_socketTimeoutMillis = 0;
		} else {
			_socketTimeoutMillis = socketTimeoutMillis;
		}
	}

	
//	=================================================================================
	
	public synchronized void start(boolean daemon) throws IOException {
		if (_running) {
			throw new IllegalStateException("Server is already running.");
		}
		
		// Retry binding a few times before giving up.
		int retries = 5;
		int tries = 0;
		// With 5 retries, the bind is attempted up to 6 times, 100 ms apart, roughly half a second
		// in all, before the last IOException is thrown to the caller.
		while (_serverSocket == null) {
			try {
				_serverSocket = new ServerSocket(_port);
			} catch (IOException e) {
				if (tries < retries) {
					try { Thread.sleep(100); } catch (InterruptedException e1) {}
					tries++;
				} else {
					throw e;
				}
			}
		}

		_running = true;
		// Each accept thread keeps to its own socket, so a start right after a stop binds anew.
		final ServerSocket serverSocket = _serverSocket;

		Thread t = new Thread(new Runnable() {
			public void run() {
				while (_running && !serverSocket.isClosed()) {
					Socket clientSocket = null;
					try {
						// Any failure in this block closes the client socket and returns to the
						// while check. This includes the exception raised when stop closes the
						// listening socket; by then _running is false, so the loop exits.
						clientSocket = serverSocket.accept();
						
						
						// Reads on this connection block for at most the configured timeout, and
						// small replies are sent without Nagle delay.
						clientSocket.setSoTimeout(_socketTimeoutMillis);
						clientSocket.setTcpNoDelay(true);
						
						ClientHandler handler = new ClientHandler(clientSocket);
						handler.start();
					} catch (Throwable t) {
						IOUtils.closeQuietly(clientSocket);
						
						// An accept failed
					}
				}
					
				IOUtils.closeQuietly(serverSocket);
			}
		},  "Bin-RPC server port: " + _port);
		
		// A daemon accept thread does not keep the JVM alive by itself.
		t.setDaemon(daemon);
		t.start();
		
	}
	
//	=================================================================================
	
	public synchronized void stop() {
		_running = false;
		IOUtils.closeQuietly(_serverSocket);
		_serverSocket = null;
	}
	
//	=================================================================================
	
	private class ClientHandler extends Thread {
		
		private Socket _socket;
		
		public ClientHandler(Socket clientSocket) {
			// The thread name carries the client address. run closes the socket in finally however
			// the loop ends, and any throwable is dropped.
			super("Bin-RPC client handler: " + clientSocket.getInetAddress());
			_socket = clientSocket;
		}
		
 		public void run() {
 			try {
				RequestContext ctx = new RequestContext(_socket.getInetAddress());
				executeForever(ctx, _socket.getInputStream(), _socket.getOutputStream());
			} catch (IOException e) {
				return;
			} catch (Throwable t) {
				return;
			} finally {
			    IOUtils.closeQuietly(_socket);
			}
		}
	}
	
	
//	=================================================================================

}
