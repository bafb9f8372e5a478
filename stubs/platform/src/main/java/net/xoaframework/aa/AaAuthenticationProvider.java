/*
 * Stand-in for the printer platform's API: an authentication provider of an AA provider, for the
 * given user domains.
 */
package net.xoaframework.aa;

import org.springframework.security.providers.AuthenticationProvider;

public interface AaAuthenticationProvider extends AuthenticationProvider {

	String[] getDomains();
}
