/*
 * Checked exception for the client package that keeps an optional cause in its own field. getCause
 * returns that cause, or null when only a message was given. Because it is final, subclasses
 * cannot override it.
 */
package biz.brarorex.extdevice.client;

public class ClientException extends Exception {

//	=================================================================================
	
	private Throwable _cause;

//	=================================================================================
	
	public ClientException(String message) {
		super(message);
	}
	
//	=================================================================================
	
	public ClientException(String message, Throwable cause) {
		super(message);
		_cause = cause;
	}
	
//	=================================================================================
	
	public final Throwable getCause() {
		return _cause;
	}
	
//	=================================================================================
	
}
