/*
 * Converts text to and from UTF-8 bytes, the encoding used for every value that is encrypted.
 */
package biz.brarorex.encrypt;

import java.nio.charset.Charset;

public final class EncryptionUtils {
	
	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	private EncryptionUtils() {
	}
	
	public static byte[] convertToUTF8(String text) {
		return text.getBytes(UTF8);
	}
	
	public static String convertFromUTF8(byte[] utf8) {
		return new String(utf8, UTF8);
	}
	
}
