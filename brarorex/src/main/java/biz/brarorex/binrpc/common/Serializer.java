/*
 * Encodes calls, replies and faults, and the values inside them, into the tag-byte format that
 * Deserializer reads. Each top-level message opens with a tag and the version bytes 1 and 0, then
 * writeObject recurses through strings, numbers, booleans, dates, lists and maps, and a final 'z'
 * closes it. Output collects in a BufferedOutputStream and nothing here flushes by itself, so the
 * caller must flush after each message. Null values and unsupported types throw
 * IllegalArgumentException, possibly after part of the message has already been written.
 */
package biz.brarorex.binrpc.common;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  The client and server will use a byte-oriented binary representation for data. Numbers are stored as big-endian and strings use UTF-8.
 *  
 */
public final class Serializer {
	//============================================== Member Variables =====================================
	private OutputStream _os;
	/**
	 * Flushed to the stream whenever fewer than three free bytes remain, since three is the most
	 * that one char can need.
	 */
	final private static int BYTE_BUFFER_SIZE = 256;
	final private byte[] _byteBuffer = new byte[BYTE_BUFFER_SIZE];

	
	//============================================== Constructors =====================================
	public Serializer(OutputStream os) {
		// An already buffered stream is used as it is, so the caller's flush reaches the same
		// buffer. RPCSocketClient relies on this when it flushes its own _os after call.
		if( os instanceof BufferedOutputStream ) {
			_os = os;
			}
		else {
			_os = new BufferedOutputStream(os);
			}
		}

	
	//============================================== Public Methods ======================================
	/**
	 * Writes a call message to the output stream.
	 *
	 * <pre><code>top := 'c' major minor method arg* 'z'</code></pre>
	 *
	 * @param method
	 *            the method name to call
	 * @param args
	 *            the arguments as an object array.
	 */
	public void call(String method, Object[] args) throws IOException {
		call(method, args, null);
		}

	/**
	 * Writes a call with headers to the output stream
	 */
	public void call(String method, Object[] args, Hashtable headers) throws IOException {
		_os.write('c');
		_os.write(1); //verMajor
		_os.write(0); //verMinor
		
		writeHeaders(headers);
		writeMethod(method);
		
		// A null argument array writes a call with no arguments instead of failing.
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				writeObject(args[i]);
				}
			}
		_os.write('z');
		}
	
	
	/**
	 * Writes a call message to the output stream.
	 *
	 * <pre><code>top := 'c' major minor method arg* 'z'</code></pre>
	 *
	 * @param method
	 *            the method name to call
	 * @param args
	 *            the arguments as a Vector.
	 * @throws IOException
	 */
	public void call(String method, Vector args) throws IOException {
		call(method, args, null);
		}

	
	/**
	 * Writes a call with headers to the output stream.
	 *
	 * <pre><code>top := 'c' major minor header* method arg* 'z'</code></pre>
	 *
	 * @param method
	 *            the method name to call
	 * @param args
	 *            the arguments as a Vector.
	 */
	public void call(String method, Vector args, Hashtable headers) throws IOException {
		_os.write('c');
		_os.write(1); //verMajor
		_os.write(0); //verMinor
		
		writeHeaders(headers);
		writeMethod(method);
		
		if (args != null) {
			Enumeration e = args.elements();
			while(e.hasMoreElements()) {
				writeObject(e.nextElement());
				}
			}
		_os.write('z');
		}
	
	
	private void writeHeaders(Hashtable headers) throws IOException {
		if (headers != null) {
			// Header order follows the Hashtable enumeration, not insertion order. Keys must be
			// Strings, or the cast throws ClassCastException.
			Enumeration ke = headers.keys();
			while (ke.hasMoreElements()) {
				String key   = (String)ke.nextElement();
				writeHeader(key, headers.get(key));
				}
			}
		}
	
	
	/**
	 * Writes a method to the stream.
	 *
	 * <pre><code>method := 'm' string</code></pre>
	 *
	 * @param method
	 *            the method name as a string
	 */
	private void writeMethod(String method) throws IOException {
		_os.write('m');
		// The length is the character count in two bytes, which Deserializer.readShortString reads
		// back.
		int len = method.length();
		_os.write( len >> 8);
		_os.write( len);
		writeUTF8( method, 0, len );
		}
	
	
	/**
	 * Writes a header to the stream. A null value is not supported.
	 *
	 * <pre><code>header := 'H' string value</code></pre>
	 *
	 * @param k the header name
	 * @param v the header value
	 */
	private void writeHeader(String k, Object v) throws IOException {
		_os.write('H');
		int len = k.length();
		_os.write( len >> 8);
		_os.write( len);
		writeUTF8( k, 0, len );
		writeObject(v);
		}
	
	
	/**
	 * Writes the reply message to the stream.
	 *
	 * <pre><code>top := 'r' major minor object 'z'</code></pre>
	 *
	 * @param result
	 *            the value of the reply.
	 */
	public void writeReply(Object result) throws IOException {
		// The result goes between 'r' 1 0 and 'z'. A null result throws after the reply header has
		// already been written.
		startReply();
		writeObject(result);
		completeReply();
		}
	
	
	/**
	 * Writes a fault reply.
	 * 'r' major minor 'f' map 'z' 'z'
	 */
	public void writeFaultReply(String code, String message) throws IOException {
		// The fault map is nested inside the reply, which gives the double 'z' ending.
		startReply();
		writeFault(code, message);
		completeReply();
		}
	
	
	/**
	 * Writes a fault reply.
	 * 'r' major minor 'f' map 'z' 'z'
	 */
	public void writeFaultReply(RPCFault fault) throws IOException {
		startReply();
		writeFault(fault.getCode(), fault.getMessage());
		completeReply();
		}
	
	
	private void startReply() throws IOException {
		_os.write('r');
		_os.write(1); //verMajor
		_os.write(0); //verMinor
		}
	
	
	private void completeReply() throws IOException {
		 _os.write('z');
		}
	
	
	private void writeFault(String code, String message) throws IOException {
		/*
		 * The fault is written as a map of code, message and detail.
		 */
		_os.write('f');
		// Each entry is a tagged string that readFault reads through readObject. A null code or
		// message makes writeNull throw, but the RPCFault overload never passes null because
		// RPCFault replaces null with an empty string.
		writeString("code");
		writeString(code);
		
		writeString("message");
		writeString(message);
		
		writeString("detail");
		writeString("");
		
		_os.write('z');
		}
	
	
	/**
	 * Writes a Map of objects to the stream.
	 *
	 * <pre><code>map := 'M' object* 'z'</code></pre>
	 *
	 * @param value
	 *            the key/value pairs.
	 */
	private void writeMap(Hashtable value) throws IOException {
		if (value == null) {
			writeNull();
			}
		else {
			_os.write('M');
			
			// Keys and values may be any supported type, and each is written with its own tag.
			Enumeration keys = value.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				writeObject(key);
				writeObject(value.get(key));
				}
			_os.write('z');
			}
		}
	
	
	/**
	 * Writes a Vector of objects to the stream.
	 * <pre><code>list  := 'V' object* 'z'</code></pre>
	 * @param value Vector of objects to serialize.
	 *
	 */
	private void writeList(Vector value) throws IOException {
		if (value == null) {
			writeNull();
			return;
			}
		writeListBegin();
		
		Enumeration e = value.elements();
		while( e.hasMoreElements() ) {
	        writeObject(e.nextElement());
			}
		
		writeListEnd();
		}
	
	
	/**
	 * Writes an array of objects to the stream.
	 * <pre><code>list  := 'V' object* 'z'</code></pre>
	 * @param value array of objects to serialize.
	 *
	 */
	private void writeList(Object[] value) throws IOException {
		if (value == null) {
			writeNull();
			return;
			}
		writeListBegin();
		
		for( int i = 0; i < value.length; i++ ) {
	        writeObject(value[i]);
			}
		
		writeListEnd();
		}
	
	
	private void writeListBegin() throws IOException {
		_os.write('V');
		}

	
	private void writeListEnd() throws IOException {
		_os.write('z');
		}
	
	
	/**
	 * Writes an arbitrary object to the output stream.
	 */
	public void writeObject(Object v) throws IOException {
		// Null is rejected first, so the null checks in writeList, writeMap and writeDate never
		// trigger from here. Arrays of any object type are written as lists and read back as
		// Vectors.
		if (v == null) writeNull();
		else if (v instanceof String) writeString((String) v);
		else if (v instanceof Integer) writeInt(((Integer) v).intValue());
		else if (v instanceof Boolean) writeBoolean((Boolean) v);
		else if (v instanceof Date) writeDate((Date) v);
		else if (v instanceof Double) writeDouble( ((Double) v).doubleValue() );
		else if (v instanceof Vector) writeList((Vector) v);
		else if (v instanceof Object[]) writeList((Object[]) v);
		else if (v instanceof Hashtable) writeMap((Hashtable) v);
		else {
			throw new IllegalArgumentException("Unsupported type: " + v.getClass().getName());
			}
		}
	
	
	private void writeNull() throws IOException {
		//'N' -- Null is not implemented and not allowed.
		throw new IllegalArgumentException("null values not supported");
		}

	
	/**
	 * Writes an int value to the stream
	 *
	 * <pre><code>int  ::= 'I' b32 b24 b16 b8</code></pre>
	 */
	private void writeInt(int value) throws IOException {
		_os.write('I');
		// OutputStream.write keeps only the low eight bits, so each shift selects one byte in
		// big-endian order; for example, 258 gives 00 00 01 02.
		_os.write(value >> 24);
		_os.write(value >> 16);
		_os.write(value >> 8);
		_os.write(value);
		}
	
	
	/**
	 * Writes an double value to the stream
	 *
	 * <pre><code>double  ::= 'D' b64 b56 b48 b40 b32 b24 b16 b8</code></pre>
	 */
	private void writeDouble(double dv) throws IOException {
		// doubleToLongBits folds every NaN into a single bit pattern before it is written.
		long bits = Double.doubleToLongBits(dv);
		_os.write('D');
		_os.write((byte) (bits >> 56));
		_os.write((byte) (bits >> 48));
		_os.write((byte) (bits >> 40));
		_os.write((byte) (bits >> 32));
		_os.write((byte) (bits >> 24));
		_os.write((byte) (bits >> 16));
		_os.write((byte) (bits >> 8));
		_os.write((byte) bits);
		}
	
	
	/**
	 * Writes a boolean value to the stream.
	 *
	 * <pre><code>boolean ::= T | F</code></pre>
	 *
	 * @param value
	 *            the boolean value to write.
	 */
	private void writeBoolean(boolean value) throws IOException {
		if (value)
			_os.write('T');
		else
			_os.write('F');
		}
	
	
	/**
	 * Writes a date to the stream.
	 *
	 * <pre><code>date ::= 'd' b64 b56 b48 b40 b32 b24 b16 b8</code></pre>
	 *
	 * @param date the date to write
	 */
	private void writeDate(Date date) throws IOException {
		if (date == null) {
			writeNull();
			return;
			}
		writeDate( date.getTime() );
		}
	
	
	/**
	 * Writes a date to the stream.
	 *
	 * <pre><code>date ::= 'd' b64 b56 b48 b40 b32 b24 b16 b8</code></pre>
	 *
	 * @param time the date in milliseconds from the epoch in UTC
	 */
	private void writeDate(long time) throws IOException {
		// The value is milliseconds since the epoch, written as eight big-endian bytes and read
		// back by Deserializer.readDate or readObject.
		_os.write('d');
		_os.write((byte) (time >> 56));
		_os.write((byte) (time >> 48));
		_os.write((byte) (time >> 40));
		_os.write((byte) (time >> 32));
		_os.write((byte) (time >> 24));
		_os.write((byte) (time >> 16));
		_os.write((byte) (time >> 8));
		_os.write((byte) time);
		}
	
	
	/**
	 * Writes a string value to the stream using UTF-8 encoding. The string will
	 * be written with the following syntax:
	 *
	 * <code><pre>
	 * s b16 b8 string-value
	 * S b16 b8 string-value
	 * </pre></code>
	 *
	 * A null value is not supported.
	 *
	 * @param value the string value to write.
	 */
	public void writeString(String value) throws IOException {
		if (value != null) {
			int length = value.length();
			int offset = 0;
			
			// Strings longer than 32768 chars are cut into 's' chunks of 32768 chars, or 32767
			// when a full chunk would split a surrogate pair, and end with one 'S' chunk. For
			// example, 70000 chars without surrogates give 's' 32768, 's' 32768 and then 'S' 4464.
			while (length > 32768) {
				int sublen = 32768;
				
				char tail = value.charAt(offset + sublen - 1);
				if (0xd800 <= tail && tail <= 0xdbff) {
					//Last char is first of a surrogate pair
					sublen--;
					}

				_os.write('s');
				_os.write(sublen >> 8);
				_os.write(sublen);
				writeUTF8( value, offset, sublen );
				
				length -= sublen;
				offset += sublen;
				}

			_os.write('S');
			_os.write(length >> 8);
			// An empty string writes 'S' 00 00 with no data bytes.
			_os.write(length);
			writeUTF8( value, offset, length );
			}
		else {
			writeNull();
			}
		}
	
	
	/**
	 * Writes a UTF8 string to the stream.
	 *
	 * @param v the string to write.
	 */
	private void writeUTF8(String v, int offset, int length) throws IOException {
		int byteCount = 0;

		// Each char is encoded on its own in one to three bytes, so a surrogate pair becomes two
		// three-byte sequences, which Deserializer decodes back into the same two chars.
		for (int i = 0; i < length; i++) {
			char ch = v.charAt( i + offset );
			if( ch < 0x80 ) {
				_byteBuffer[byteCount++] = (byte) (ch);
				}
			else if( ch < 0x800 ) {
				// For example, 'é' (0xE9) becomes 0xC0+0x03 and 0x80+0x29, that is, C3 A9.
				_byteBuffer[byteCount++] = (byte) (0xc0 + ((ch >> 6) & 0x1f));
				_byteBuffer[byteCount++] = (byte) (0x80 + (ch & 0x3f));
				}
			else {
				_byteBuffer[byteCount++] = (byte) (0xe0 + ((ch >> 12) & 0xf));
				_byteBuffer[byteCount++] = (byte) (0x80 + ((ch >> 6) & 0x3f));
				_byteBuffer[byteCount++] = (byte) (0x80 + (ch & 0x3f));
				}
			
			if( byteCount + 3 > BYTE_BUFFER_SIZE ) {
				_os.write( _byteBuffer, 0, byteCount );
				byteCount = 0;
				}
			}

		if( byteCount > 0 ) {
			_os.write( _byteBuffer, 0, byteCount );
			}
		}
	
	
	/**
	 * Flush
	 */
	public void flush() throws IOException {
		// Pushes buffered bytes to the underlying stream. A message leaves only after this call,
		// or after a flush of the same stream.
		_os.flush();
		}
	
	}
