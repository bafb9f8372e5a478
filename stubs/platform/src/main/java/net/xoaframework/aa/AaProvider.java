/*
 * Stand-in for the printer platform's API: an AA provider, registered as a service and chosen by
 * name as the current one; it supplies the authentication providers and the access decisions.
 */
package net.xoaframework.aa;

import org.springframework.security.AccessDecisionManager;

public interface AaProvider {

	String getName();

	AaAuthenticationProvider[] getAuthenticationProviders();

	AccessDecisionManager getAccessDecisionManager();
}
