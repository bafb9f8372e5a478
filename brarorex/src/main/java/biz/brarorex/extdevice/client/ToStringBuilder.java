/*
 * Builds strings such as Name[a=1,b=x] from name=value pairs joined by commas. Every typed append
 * turns its value into text with String.valueOf and goes through the String overload, which places
 * the comma. toString closes the bracket only on its first call, so repeated calls return the same
 * text; anything appended afterwards lands after the bracket.
 */
package biz.brarorex.extdevice.client;

/**
 * A simple toString builder.
 */
public class ToStringBuilder {

//	=================================================================================

	private StringBuffer _sb = new StringBuffer();
	private boolean _addedField;
	private boolean _completed;
	
//	=================================================================================

	public ToStringBuilder(String name) {
		_sb.append(name).append('[');
	}

//	=================================================================================

	public ToStringBuilder append(String name, String value) {
		// The comma goes only between fields, so a builder with no fields renders as Name[].
		if (_addedField) {
			_sb.append(',');
		}
		_sb.append(name).append('=').append(value);
		_addedField = true;
		return this;
	}

//	=================================================================================

	public ToStringBuilder append(String name, int value) {
		return append(name, String.valueOf(value));
	}

//	=================================================================================

	public ToStringBuilder append(String name, double value) {
		return append(name, String.valueOf(value));
	}
	
//	=================================================================================

	public ToStringBuilder append(String name, long value) {
		return append(name, String.valueOf(value));
	}
	
//	=================================================================================

	public ToStringBuilder append(String name, Object value) {
		// String.valueOf writes a null object as "null".
		return append(name, String.valueOf(value));
	}
	
//	=================================================================================

	public ToStringBuilder append(String name, boolean value) {
		return append(name, String.valueOf(value));
	}
	
//	=================================================================================

	public String toString() {
		// _completed stops the closing bracket from being added more than once.
		if (!_completed) {
			_sb.append(']');
			_completed = true;
		}
		return _sb.toString();
	}

//	=================================================================================

}
