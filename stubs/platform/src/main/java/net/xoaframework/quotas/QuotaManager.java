/*
 * Stand-in for the printer platform's API: chooses the quota context provider that the
 * device asks for quota.
 */
package net.xoaframework.quotas;

public interface QuotaManager {

	/**
	 * The user interfaces a provider may offer setting pages for.
	 */
	enum QuotaUI {
	}

	void setCurrentQuotaContextProvider(String providerName);
}
