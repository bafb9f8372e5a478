/*
 * Describes the connection a call arrives on: the address of the client. RPCSocketServer builds
 * one for each accepted socket and passes it to executeForever.
 */
package biz.brarorex.binrpc.server;

import java.net.InetAddress;

public class RequestContext {
	
//	=================================================================================
	
	private InetAddress _clientAddress;
	
//	=================================================================================
	
	public RequestContext(InetAddress clientAddress) {
		super();
		_clientAddress = clientAddress;
	}
	
//	=================================================================================
	
	public InetAddress getClientAddress() {
		return _clientAddress;
	}
	
//	=================================================================================

}
