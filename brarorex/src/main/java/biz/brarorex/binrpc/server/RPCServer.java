/*
 * Base of the RPC servers: holds the handler, usually a Dispatcher, that every call is passed to.
 * executeForever serves one connection: it reads each call with the Deserializer, hands its method
 * name and arguments to the handler, and writes the result as a reply, or an RPCFault as a fault
 * reply, with the Serializer, flushing after each message. It returns when the client closes the
 * stream; any other IOException, such as a read time-out or malformed input, is thrown to the
 * caller, which then closes the connection.
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.Call;
import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.common.Serializer;
import biz.brarorex.binrpc.common.StreamClosedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RPCServer {
	
//	=================================================================================
	
	private RPCHandler _handler;
	
//	=================================================================================
	
	public RPCServer() {
		super();
	}
	
//	=================================================================================
	
	public void setHandler(RPCHandler handler) {
		_handler = handler;
	}
	
//	=================================================================================
	
	public void executeForever(RequestContext ctx, InputStream is, OutputStream os) throws IOException {
		Deserializer deserializer = new Deserializer(is);
		Serializer serializer = new Serializer(os);
		
		while (true) {
			Call call;
			try {
				call = deserializer.readCall();
			} catch (StreamClosedException e) {
				// The client closed the connection.
				return;
			}
			
			try {
				Object result = _handler.execute(call.getMethod(), call.getArgs());
				serializer.writeReply(result);
			} catch (RPCFault fault) {
				serializer.writeFaultReply(fault);
			}
			serializer.flush();
		}
	}
	
//	=================================================================================

}
