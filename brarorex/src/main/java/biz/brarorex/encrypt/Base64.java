/*
 * Base64 text for binary values (standard alphabet, padded), so that keys and encrypted values can
 * travel as strings. decode throws IllegalArgumentException for text that is not Base64.
 */
package biz.brarorex.encrypt;

public final class Base64 {
	
	private Base64() {
	}
	
	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}
	
	public static byte[] decode(char[] text) {
		return java.util.Base64.getDecoder().decode(new String(text));
	}
	
}
