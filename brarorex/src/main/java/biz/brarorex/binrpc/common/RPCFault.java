/*
 * Carries a remote fault code and message. Deserializer.readFault builds it for readReply to
 * throw, and Serializer.writeFaultReply writes it back out. A null code or message becomes an
 * empty string.
 */
package biz.brarorex.binrpc.common;

/**
 * A RPC Fault is returned/thrown by a server when an error occurs server side.
 */
@SuppressWarnings("serial")
public final class RPCFault extends Exception {


	//========================================== Member Variables =====================================
	private String _code;
	/**
	 * Kept in its own field and returned by the overridden getCause. It is not part of the wire
	 * form, which carries only the code and the message.
	 */
	private Throwable _cause;


	//========================================== Constructors =========================================
	/**
	 * Constructs a RPCFault with the passed fault code & fault message.
	 * @param code Fault code as human readable String. If null, then the empty String is used.
	 * @param message Fault message. If null, then the empty String is used.
	 */
	public RPCFault(String code, String message) {
		this(code, message, null);
		}


	/**
	 * Constructs a RPCFault with the passed fault code & fault message.
	 * @param code Fault code as human readable String. If null, then the empty String is used.
	 * @param message Fault message. If null, then the empty String is used.
	 * @param cause The cause (which is saved for later retrieval by the Throwable.getCause() method).
	 * (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public RPCFault(String code, String message, Throwable cause) {
		// The message goes to Exception so that getMessage returns it. For example, new
		// RPCFault(null, null) has an empty code and an empty message.
		super(message != null ? message : "");
		_code = code != null ? code : "";
		_cause = cause;
		}


	//============================= Getters/Setters =====================================================
	/**
	 * @return The fault code as a human readable String.
	 */
	public String getCode() {
		return _code;
		}
	
	
	/**
	 * @return The cause of this exception if any. This may be a remote exception.
	 */
	@Override
	public Throwable getCause() {
		return _cause;
		}
	
	
}
