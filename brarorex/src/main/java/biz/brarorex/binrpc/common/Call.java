/*
 * Holds one decoded remote call: its method name, its argument list and optional headers.
 * Deserializer.readCall fills it in, and callers read it back through the getters. The constructor
 * stores the given references as they are.
 */
package biz.brarorex.binrpc.common;

import java.util.Hashtable;
import java.util.Vector;

//============================================================================
//                              Call Class
//============================================================================
/**
	   <p>Call represents a full remote call, containing the method name,
	   the arguments and the optional headers.  The Deserializer.readCall() method returns an
	   instance of the Call.
*/

public final class Call {
	//============================== Member Variables =====================
	private String _method;
	private Vector _args;
	/**
	 * Null when the call carried no 'H' headers, because readCall creates a table only when at
	 * least one header is present.
	 */
	private Hashtable _headers;
	
	
	//============================== Constructors =========================
	public Call(String method, Vector args, Hashtable headers) {
		_method = method;
		_args = args;
		_headers = headers;
		}
	
	
	//============================== Getters/Setters ======================
	/**
	 * @return name of the method being called.
	 */
	public String getMethod() {
		return _method;
		}
	
	
	/**
	 * @return Array of method-call arguments represented as native
	 *  java objects: String, Date, Integer, Double, Vector, Hashtable
	 */
	public Vector getArgs() {
		return _args;
		}
	
	
	public Hashtable getHeaders() {
		return _headers;
		}
	
	
	//============================== Public Methods =======================
	public String toString() {
		StringBuffer sb = new StringBuffer("Call(method=");
		sb.append(_method);
		sb.append(", args=").append(_args);
		// Headers are printed only when present, so a call without headers prints as
		// Call(method=m, args=[1]).
		if (_headers != null) {
			sb.append(", headers=").append(_headers);
			}
		sb.append(")");
		return sb.toString();
		}
	}
