/*
 * Checks that Message fills placeholders, escapes the result for HTML or JavaScript, marks unknown
 * keys, and switches language through changeSamsungLocale.
 */
package biz.brarorex.samsung.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageTest {

	@Test
	public void textsFilledEscapedAndInTheChosenLanguage() {
		assertEquals("The device name <a> & 'b' is already used by another device.", Message.getString("Activator.duplicateName", "<a> & 'b'"));
		// HTML escaping turns <, > and & into entities but leaves single quotes as they are, while
		// the JavaScript form backslashes only the quotes.
		assertEquals("The device name &lt;a&gt; &amp; 'b' is already used by another device.", Message.getHtmlString("Activator.duplicateName", "<a> & 'b'"));
		assertEquals("The device name <a> & \\'b\\' is already used by another device.", Message.getJSString("Activator.duplicateName", "<a> & 'b'"));
		// An unknown key comes back between exclamation marks.
		assertEquals("!No.such!", Message.getString("No.such", "x"));
		Message.changeSamsungLocale("de");
		try {
			assertEquals("Druckfreigabe", Message.getString("PrintReleaseApp.title"));
			// Under German, this key still yields the English text.
			assertEquals("Enter your PIN.", Message.getString("LoginProfile.pinPrompt"));
		} finally {
			// Resetting to English in finally keeps a failed assertion from leaving the later
			// check in German.
			Message.changeSamsungLocale("en");
		}
		assertEquals("Print Release", Message.getString("PrintReleaseApp.title"));
	}
}
