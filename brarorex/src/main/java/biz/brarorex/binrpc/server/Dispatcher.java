/*
 * Routes an RPC call named "alias.method" to the handler registered under that alias. addHandler
 * keeps RPCHandler objects as they are and wraps any other object in a MethodInvoker, so every
 * stored value is an RPCHandler. execute splits the name at its last dot, looks up the alias and
 * passes the rest of the name, with the arguments, to that handler.
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.RPCFault;

import java.util.Hashtable;
import java.util.Vector;

public class Dispatcher implements RPCHandler {

//	=================================================================================
	
	private Hashtable _handlers;
	
//	=================================================================================
	
	public Dispatcher() {
		super();
		_handlers = new Hashtable();
	}
	
//	=================================================================================
	
	public void addHandler(String name, Object handler) {
		if ((name == null) || (handler == null) ) {
			throw new IllegalArgumentException("name or handler cannot be null");
		}
		// A second registration under the same alias replaces the first, since the table holds one
		// handler per key.
		if (handler instanceof RPCHandler) {
			_handlers.put(name, handler);
		} else {
			_handlers.put(name, new MethodInvoker(handler));
		}
	}
	
//	=================================================================================
	
	/**
	 * Method names must be in the format [object].[methodname]; the call is passed
	 * to the handler registered under the object alias.
	 */
	public Object execute(String methodName, Vector args) throws RPCFault {
		// Splitting at the last dot lets an alias contain dots: "a.b.run" gives alias "a.b" and
		// method "run". No dot (-1) or a leading dot (0) gives a protocol fault.
		int dotIndex = methodName.lastIndexOf('.');
		if (dotIndex < 1) {
			throw new RPCFault("PROTOCOL", "Method name must be in the format of [object].[methodname]");
		}
		String objAlias = methodName.substring(0, dotIndex);
		methodName = methodName.substring(dotIndex+1);
	
		RPCHandler handler = (RPCHandler) _handlers.get(objAlias);
		if (handler == null) {
			throw new RPCFault("UNKNOWN_METHOD", "No object named: " + objAlias);
		}
		
		return handler.execute(methodName, args);
	}

	
//	=================================================================================

	
}
