/*
 * Stand-in for the printer platform's API: a login UI, registered as a service and chosen by name
 * as the current one.
 */
package net.xoaframework.aa;

import javax.servlet.Filter;

public interface AaLoginUI {

	String getName();

	AaManager.AaUI getAaUI();

	String getLoginPage();

	String getAccessDeniedPage();

	Filter getAuthenticationProcessingFilter();

	boolean supports(Class<?> authenticationClass);
}
