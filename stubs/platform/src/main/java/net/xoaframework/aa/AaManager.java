/*
 * Stand-in for the printer platform's API: the platform's authentication and authorisation
 * service. It keeps the authentication mode and the current AA provider and login UI by name.
 */
package net.xoaframework.aa;

import org.springframework.security.Authentication;

public interface AaManager {

	enum AaMode {
		NONE, DEVICE, APPLICATION
	}

	enum AaUI {
		LUI, RUI
	}

	/**
	 * Answers for the URLs the applications secure and for the signed-in user's authorities.
	 */
	interface AaAuthorityChecker {

		boolean isSecuredUrl(String url);

		String getRequiredAuthority(String url);

		boolean checkAuthority(String authority);

		Authentication getAuthentication();
	}

	AaMode getAuthenticationMode();

	void setAuthenticationMode(AaMode mode);

	void setCurrentAaLoginUiForLUI(String loginUiName);

	void setCurrentAaProvider(String providerName);

	void setPrintAuthentication(boolean enabled);

	void setApplicationSecurity(String applicationName, boolean enabled);

	AaAuthenticationProvider getLocalAaAuthenticationProvider();

	AaAuthorityChecker getAuthorityChecker();
}
