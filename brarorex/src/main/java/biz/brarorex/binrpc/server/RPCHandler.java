/*
 * Executes a named remote call with its arguments and returns the reply value. Dispatcher and
 * MethodInvoker implement it, and RPCServer hands every call it reads to one. Failures are
 * reported as RPCFault, which the server writes back to the client as a fault reply.
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.RPCFault;

import java.util.Vector;

public interface RPCHandler {
	
	public Object execute(String methodName, Vector args) throws RPCFault;
	
}
