/*
 * Checks that a value survives encryption with the same key but not with another, and compares the
 * lines printed by Test.main and Test.main2.
 */
package biz.brarorex.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class EncryptionTest {
	
	@org.junit.Test
	public void roundTripAndWrongKey() {
		byte[] key = ExtDeviceEncryptionV1.generateKey("session-1", "device-1");
		String enc = ExtDeviceEncryptionV1.encrypt(key, "p\u00e4ss");
		assertNotEquals("p\u00e4ss", enc);
		assertEquals("p\u00e4ss", ExtDeviceEncryptionV1.decrypt(key, enc));
		byte[] other = ExtDeviceEncryptionV1.generateKey("session-2", "device-1");
		try {
			// Passes whether decryption with the other key throws IllegalArgumentException or
			// returns different text.
			assertNotEquals("p\u00e4ss", ExtDeviceEncryptionV1.decrypt(other, enc));
		} catch (IllegalArgumentException expected) {
		}
	}
	
	@org.junit.Test
	public void testMainsPrintMatchingValues() throws Exception {
		// \R splits on any line break, so the line checks do not depend on the platform's line
		// separator.
		String[] lines = run(false).split("\\R");
		assertEquals(4, lines.length);
		assertEquals("[Abc123, 12345, jdoe, password]", lines[1]);
		assertEquals(lines[1], lines[3]);
		assertNotEquals(lines[1], lines[2]);
		lines = run(true).split("\\R");
		assertEquals("SUCCESS", lines[1]);
		assertEquals("true", lines[3]);
	}
	
	private static String run(boolean main2) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is captured as UTF-8 and decoded the same way below; System.out is restored in
		// finally even if main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			if (main2) {
				Test.main2(new String[0]);
			} else {
				Test.main(new String[0]);
			}
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}
}
