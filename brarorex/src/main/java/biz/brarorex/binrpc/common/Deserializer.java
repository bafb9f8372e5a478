/*
 * Decodes the tag-byte binary format written by Serializer back into Java values: calls, replies,
 * faults and the nested objects inside them. Every read goes through read, peek and readInput,
 * which share a one-byte lookahead in _peek. Compound readers such as readObject consume a tag and
 * push it back into _peek, so the specific reader can check it with readExpect. Strings are
 * decoded through reusable char and byte buffers, so an instance must be used by one thread at a
 * time. End of input anywhere raises StreamClosedException, and malformed data raises
 * RPCProtocolException.
 */
package biz.brarorex.binrpc.common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class Deserializer {
	//============================== Members =====================================
	private InputStream _is;
	/** -1 indicates, we haven't peek'ed yet. If >= 0, it is the peeked byte. */
	private int _peek = -1;
	
	//reusable String buffers. since the deserializer is single-threaded.
	private StringBuffer  _sbuffer = new StringBuffer();
	/**
	 * Grows and never shrinks, to the longest chunk decoded so far, and _byteBuffer always has the
	 * same length.
	 */
	private char[] _charBuffer = new char[100];
	private byte[] _byteBuffer = new byte[_charBuffer.length];
	
	
	//============================== Constructors ================================
	public Deserializer(InputStream is) {
		setInputStream(is);
		}
	
	
	//============================== Public Methods ===============================
	/**
	 *  Set the InputStream.
	 */
	public void setInputStream(InputStream is) {
		// An already buffered stream is used directly, so a caller holding that same
		// BufferedInputStream shares its buffer; RPCSocketClient does this for its mark and reset
		// peek. Any other stream is wrapped.
		if( is instanceof BufferedInputStream ) {
			_is = is;
			}
		else {
			_is = new BufferedInputStream(is);
			}
		// A peeked byte belongs to the previous stream, so it is dropped.
		_peek = -1;
		}
	
	
	/**
	 * Read a top-level remote call from the input stream.
	 *
	 * <pre><code>top := 'c' major minor header* method arg* 'z'</code></pre>
	 *
	 * @return a Call object.
	 */
	public Call readCall() throws IOException {
		readExpect('c', "call");
		
		int verMajor = readInput();
		int verMinor = readInput();
		// Only protocol version 1.0 is accepted, which is the version Serializer writes.
		if( !(verMajor == 1 && verMinor == 0) ) {
			throw error( "Unexpected protocol version: " + verMajor + "." + verMinor );
			}
			
		Hashtable headers = null;
		int ch = peek();
		// Headers come before the method, each as 'H', a short-string name and one object. A
		// repeated name keeps its last value.
		if( ch == 'H' ) {
			headers = new Hashtable();
			do {
				String hdr = readHeader();
				Object value = readObject();
				headers.put( hdr, value );
				ch = peek();
				}
			while( ch == 'H' );
			}
		String method = readMethod();
		
		
		Vector args = new Vector();
		// Arguments are read until the 'z' terminator is peeked, so a call with no arguments
		// yields an empty Vector, not null.
		while( peek() != 'z' ) {
			args.addElement( readObject() );
			}
		
		Call call = new Call( method, args, headers );
		readExpect( 'z', "end-of-call" );
		return call;
		}
	
	
	/**
	 * Read a method message.
	 *
	 * <pre><code>method := 'm' str</code></pre>
	 */
	public String readMethod() throws IOException {
		readExpect('m', "method");
		return readShortString();
		}

	
	/**
	 * Read a header from the input stream.
	 */
	public String readHeader() throws IOException {
		readExpect( 'H', "header" );
		return readShortString();
		}
	
	
	/**
	 * Read a reply from the input stream.
	 *
	 * <pre><code>reply := 'r' major minor object 'z'</code></pre>
	 * @return Returned value can be immediate values such as String,
	 * Boolean, Integer, Double, Date, Vector or Hashtable.
	 */
	public Object readReply() throws IOException, RPCFault {
		readExpect('r', "reply");
		
		int verMajor = readInput();
		int verMinor = readInput();
		if( !(verMajor == 1 && verMinor == 0) ) {
			throw error( "Unexpected protocol version: " + verMajor + "." + verMinor );
			}
		
		int ch = peek();
		// The fault and the outer 'z' are both consumed before the throw, which leaves the stream
		// at the start of the next message.
		if( ch == 'f' ) { //fault
			RPCFault fault = readFault();
			readExpect( 'z', "end-of-reply" );
			throw fault;
			}
		else {
			Object result = readObject();
			readExpect( 'z', "end-of-reply" );
			return result;
			}
		}
	
	
	/**
	 * Read a fault from the input stream.
	 * <pre><code>fault := 'f' map 'z'</code></pre>
	 */
	public RPCFault readFault() throws IOException {
		readExpect( 'f', "fault" );
		String code = "";
		String message = "";
		// Pairs are read until 'z', and only the "code" and "message" keys are used. Other keys,
		// such as the "detail" entry that Serializer writes, are skipped. A missing key leaves an
		// empty string, and a non-String value for a used key makes the cast throw
		// ClassCastException.
		while( peek() != 'z' ) {
			Object k = readObject();
			Object v = readObject();
			if( k == null || v == null ) {
				continue;
				}
			
			if( k.equals("code") ) {
				code = (String) v;
				}
			else if( k.equals("message") ) {
				message = (String) v;
				}
			}	
		readExpect('z', "end-of-fault");
		return new RPCFault(code, message);
		}
	
	
	/**
	 * Parses a list of objects from the stream.
	 *
	 * <pre><code>list := 'V' VL object* 'z'
    VL       := 'l' int | <i>empty</i></code></pre>
    @return Vector containing the list items.
	 */
	public Vector readList() throws IOException {
		readExpect('V', "list");
		
		//Read optional length
		Vector v;
		int tag = peek();
		if (tag == 'l') {
			// The 'l' tag is consumed and the next four bytes are parsed as the length, which is
			// only checked for being negative.
			tag = read(); 
			int len = parseInt();
			if( len < 0 ) { throw error( "list length is negative:" + len ); }
			//The declared length is only a hint; the list grows as items are read.
			v = new Vector();
			}
		else {
			v = new Vector();
			}
		
		while( peek() != 'z' ) {
			v.addElement( readObject() );
			}
		
		readExpect( 'z', "end-of-list" );
		return v;
		}
	
	
	/**
	 * Parses a map of objects from the stream into a Hashtable
	 *
	 * <pre><code>map  := 'M' object* 'z'</code></pre>
	 * @return Hashtable containing the map items.
	 */
	public Hashtable readMap() throws IOException {
		readExpect('M', "map");
		Hashtable map = new Hashtable();
		while( peek() != 'z' ) {
			Object key = readObject();
			Object value = readObject();
			// Because the values go into a Hashtable, a repeated key keeps the later value.
			map.put(key, value);
			}
		readExpect('z', "end-of-map");
		return map;
		}
	
	
	/**
	 * Parses any object type, including compound objects.
	 * This method is used when the type tag is unknown.
	 *
	 * <pre><code>object := int | double | date | 'T' | 'F' | string | list | map</code></pre>
	 * @return Object representing the parsed object
	 */
	public Object readObject() throws IOException {
		int tag = read();
		
		switch (tag) {
			case 'S':
			case 's':
				// The string, map and list readers each expect to read their own tag, so the
				// consumed tag is pushed back into _peek first. Scalar tags are decoded right
				// here.
				_peek = tag;
				return readString();
				
			case 'T': // Boolean true
				return Boolean.TRUE;
				
			case 'F': //Boolean false
				return Boolean.FALSE;
				
			case 'I':
				return new Integer( parseInt() );
				
			case 'd':
				return new Date( parseLong() );
				
			case 'D':
				return new Double( parseDouble() );
				
		    case 'M':
		        _peek = tag;
		        return readMap();
		        
	        case 'V': //Vector
	            _peek = tag;
	            return readList();
			
			default:
				// The tag is printed as a number. It is never negative, because readInput throws
				// at end of input.
				throw error( "Unknown object type: " + tag );
			}
		}
	
	
	/**
	 * Reads an int from the input stream.
	 *
	 * <pre><code>int := 'I' b32 b24 b16 b8</code></pre>
	 *
	 * @return int with the parsed integer value
	 */
	public int readInt() throws IOException {
		int tag = read();
		if (tag != 'I') {
			throw errorExpected("int", tag);
			}
		
		return parseInt();
		}

	
	/**
	 * Reads an double from the input stream.
	 *
	 * <pre><code>double := 'D' b64 b56 b48 b40 b32 b24 b16 b8</code></pre>
	 *
	 * @return double with the parsed double value
	 */
	public double readDouble() throws IOException {
		int tag = read();
		if (tag != 'D') {
			throw errorExpected("double", tag);
			}
		return parseDouble();
		}
	
	
	/**
	 * Reads a bool from the input stream
	 *
	 * <pre><code>boolean := 'T' | 'F'</code></pre>
	 *
	 * @return boolean with the read value
	 */
	public boolean readBoolean() throws IOException {
		int tag = read();
		if ('T' == tag) return true;
		else if ('F' == tag) return false;
		else {
			throw errorExpected("boolean", tag);
			}
		}
	
	
	/**
	 * Reads a date from the input stream.
	 *
	 * <pre><code>date := 'd' b64 b56 b48 b40 b32 b24 b16 b8</code></pre>
	 *
	 * @return Date with the parsed value.
	 */
	public Date readDate() throws IOException {
		int tag = read();
		if (tag != 'd') {
			throw errorExpected("date", tag);
			}
		return new Date( parseLong() );
		}
	
	
	/**
	 * Reads a string from the input stream.
	 *
	 * <pre><code>string := S b16 b8 string-data
			     s b16 b8 string-data</code></pre>
	 *
	 * @return string with the parsed value.
	 */
	public String readString() throws IOException {
		int tag = read();
		if( tag == 'S' ) {
			return readShortString();
			}
		else if( tag == 's' ) {
			// A long string starts with an 's' chunk. Pushing the tag back lets readLongString
			// read every chunk header, including this first one, in the same way.
			_peek = tag;
			return readLongString();
			}
		
		throw errorExpected("string", tag);
		}
	
	
	//============================== Protected/Private Methods ====================
	private int parseInt() throws IOException {
		// The first byte goes through read, so a byte left in _peek is used. Bytes combine
		// big-endian, so 00 00 01 02 gives 258.
		int b32 = read();
		int b24 = readInput();
		int b16 = readInput();
		int b8  = readInput();

		return (b32 << 24)
		+ (b24 << 16)
		+ (b16 << 8)
		+ b8;
		}
	
	
	private long parseLong() throws IOException {
		long b64 = read();
		long b56 = readInput();
		long b48 = readInput();
		long b40 = readInput();
		long b32 = readInput();
		long b24 = readInput();
		long b16 = readInput();
		long b8  = readInput();

		return (b64 << 56)
		+ (b56 << 48)
		+ (b48 << 40)
		+ (b40 << 32)
		+ (b32 << 24)
		+ (b24 << 16)
		+ (b16 << 8)
		+ b8;
		}
	
	
	/**
	 * Uses the same eight-byte big-endian layout as parseLong, reinterpreted as IEEE 754 bits to
	 * match doubleToLongBits in Serializer.
	 */
	private double parseDouble() throws IOException {
		long b64 = read();
		long b56 = readInput();
		long b48 = readInput();
		long b40 = readInput();
		long b32 = readInput();
		long b24 = readInput();
		long b16 = readInput();
		long b8  = readInput();

		long bits = (b64 << 56)
		+ (b56 << 48)
		+ (b48 << 40)
		+ (b40 << 32)
		+ (b32 << 24)
		+ (b24 << 16)
		+ (b16 << 8)
		+ b8;
		
		return Double.longBitsToDouble( bits );
		}
	
	private String readShortString() throws IOException  {
		int b16 = readInput();
		int b8 = readInput();
		
		// The length counts characters, not bytes, matching the String.length() that Serializer
		// writes, so it is at most 65535.
		int len = (b16 << 8) + b8;
		//A short string is always a single chunk.
		readStringChunk(len);
		return new String(_charBuffer, 0, len);
		}
	
    /**
	 * Reads a chunk of utf-8 data, filling the contents of _charBuffer.
	 * @param expectedChars number of characters to read.
	 * @throws IOException
	 */
	private void readStringChunk(int expectedChars) throws IOException {
		// Reads straight from _is and bypasses _peek, so callers must have no byte peeked. Each
		// pass requests at most as many bytes as there are characters still missing, since every
		// character needs at least one byte. A multi-byte character cut off at the end of a pass
		// takes its remaining bytes from readInput.
		if( expectedChars > _charBuffer.length ) {
			_charBuffer = new char[expectedChars];
			_byteBuffer = new byte[expectedChars];
			}
		
		int chars = 0;
		while( chars < expectedChars ) {
			int read = _is.read(_byteBuffer, 0, expectedChars - chars);
			if( read < 0 ) {
				throw new StreamClosedException( "End of input reached. Remote connection closed." );
				}
			for( int i = 0; i < read; i++ ) {
				int ch = _byteBuffer[i] & 0xff;
				
				// Sequences of one to three bytes each decode to a single char. Lead bytes of
				// four-byte sequences and stray continuation bytes are rejected. For example, C3
				// A9 gives (0x03 << 6) + 0x29 = 0xE9.
				if( ch < 0x80 ) {
					_charBuffer[chars++] = (char) ch;
					}
				else if ((ch & 0xe0) == 0xc0) {
					int ch1;
					if (i+1 < read) {
						ch1 = _byteBuffer[i+1] & 0xff;
						i++;
						}
					else
						ch1 = readInput() & 0xff;
					
					_charBuffer[chars++] = (char) (((ch & 0x1f) << 6) + (ch1 & 0x3f));
					}
				else if ((ch & 0xf0) == 0xe0) {
					int ch1;
					int ch2;
					if (i+2 < read) {
						ch1 = _byteBuffer[i+1] & 0xff;
						ch2 = _byteBuffer[i+2] & 0xff;
						i += 2;
						}
					else if (i+1 < read) {
						ch1 = _byteBuffer[i+1] & 0xff;
						ch2 = readInput() & 0xff;
						i++;
						}
					else {
						ch1 = readInput() & 0xff;
						ch2 = readInput() & 0xff;
						}
	
					_charBuffer[chars++] = (char) (((ch & 0xf) << 12) + ((ch1 & 0x3f) << 6) + (ch2 & 0x3f));
					}
				else {
					throw error("Bad utf-8 encoding");
					}
				}
			}
	}
	
    /**
	 * Reads a chunked string from the input stream.
	 *
	 * <pre><code>string := 's' b16 b8 string-data
			     'S' b16 b8 string-data</code></pre>
	 *
	 * @return string with the parsed value.
	 */
	private String readLongString() throws IOException {
		_sbuffer.setLength(0);
		
		boolean isLastChunk;
		do {
			// Chunks tagged 's' are followed by more chunks, and the first 'S' chunk ends the
			// string. Each chunk length is counted in characters.
			int tag = read();
			int chunkLength;
			switch( tag ) {
				case 'S':
					isLastChunk = true;
					chunkLength = (readInput() << 8) +  readInput();
					break;
					
				case 's':
					isLastChunk = false;
					chunkLength = (readInput() << 8) +  readInput();
					break;
					
				default:
					throw errorExpected("string", tag);
				}
			readStringChunk(chunkLength);
			_sbuffer.append(_charBuffer, 0, chunkLength);
			}
		while ( !isLastChunk );
			
		return _sbuffer.toString();
		}
	
	
	private RPCProtocolException error(String msg) {
		return new RPCProtocolException(msg);
		}
	
	private RPCProtocolException errorExpected(String expected, int tag) {
		if (tag < 0)
			return new RPCProtocolException("Expected " + expected + " at end of file");
		else
			return new RPCProtocolException("Expected " + expected + " at " + (char) tag);
		}
	
	private void readExpect(int expect, String desc) throws IOException {
		int tag = read();
		if (tag != expect)
		throw errorExpected(desc, tag);
		}

	/**
	 * Returns the peeked byte once and clears it; otherwise it reads a fresh byte.
	 */
	private int read() throws IOException {
		if (_peek >= 0) {
			int value = _peek;
			_peek = -1;
			return value;
			}
		else { 
			return readInput();
			}
		}

	/**
	 * Repeated peeks return the same byte without consuming input.
	 */
	private int peek() throws IOException {
		if (_peek < 0) {
			_peek = readInput();
			}
		return _peek;
		}

	private int readInput() throws IOException {
		int b;
		if( (b = _is.read()) < 0 ) {
			throw new StreamClosedException( "End of input reached. Remote connection closed." );
			}
		return b;
		}
	}
