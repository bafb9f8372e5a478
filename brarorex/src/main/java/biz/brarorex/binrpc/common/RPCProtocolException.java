/*
 * Raised by Deserializer when the input does not follow the binary format: an unexpected tag, an
 * unsupported protocol version or bad UTF-8 data.
 */
package biz.brarorex.binrpc.common;

import java.io.IOException;

@SuppressWarnings("serial")
public class RPCProtocolException extends IOException {
	//============================== Constructors =========================
	public RPCProtocolException(String message) {
		super(message);
		}
	}
