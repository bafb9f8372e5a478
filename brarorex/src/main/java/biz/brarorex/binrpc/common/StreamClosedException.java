/*
 * Raised by Deserializer when the input ends, that is when the remote side has closed the
 * connection. RPCServer.executeForever takes it as the end of the client's session.
 */
package biz.brarorex.binrpc.common;

import java.io.IOException;

@SuppressWarnings("serial")
public class StreamClosedException extends IOException {
	//============================== Constructors =========================
	public StreamClosedException(String message) {
		super(message);
		}
	}
