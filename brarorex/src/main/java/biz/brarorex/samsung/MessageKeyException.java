/*
 * A checked exception that carries a message key and its format parameters, kept apart from the
 * plain log message passed to the superclass.
 */
package biz.brarorex.samsung;

class MessageKeyException extends Exception {

	private final String _messageKey;
	private final Object[] _parameters;

	MessageKeyException(String messageKey, Object[] parameters, String logMessage) {
		super(logMessage);
		this._messageKey = messageKey;
		this._parameters = parameters;
	}

	String getMessageKey() {
		return _messageKey;
	}

	Object[] getParameters() {
		return _parameters;
	}

}
