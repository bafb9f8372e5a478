/*
 * Stand-in for the printer platform's API: the details of a signed-in user that applications read,
 * such as "EmailAddress", "CardID" and "UserPass".
 */
package net.xoaframework.aa;

public interface AaUserDetails {

	String getAccountId();

	Object getProperty(String key);
}
