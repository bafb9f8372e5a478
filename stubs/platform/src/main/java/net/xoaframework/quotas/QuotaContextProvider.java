/*
 * Stand-in for the printer platform's API: provides the quota contexts of one accounting
 * provider; it is registered as an OSGi service and chosen by name through the QuotaManager.
 */
package net.xoaframework.quotas;

import java.util.Map;

import net.xoaframework.dci.jobs.quotas.QuotaContext;

import org.springframework.security.Authentication;

public interface QuotaContextProvider {

	String getProviderName();

	Map<QuotaManager.QuotaUI, String> getSettingPage();

	QuotaContext getQuotaContext(Authentication authentication, QuotaJobType quotaJobType);
}
