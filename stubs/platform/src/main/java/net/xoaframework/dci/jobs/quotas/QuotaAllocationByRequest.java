/*
 * Stand-in for the printer platform's API: an allocation of one countable item: units are
 * requested, then confirmed as used or cancelled.
 */
package net.xoaframework.dci.jobs.quotas;

import net.xoaframework.types.CommonFailureEx;

public interface QuotaAllocationByRequest {

	QuotaRequestResults request(QuotaRequestCounts counts) throws CommonFailureEx;

	void confirm(int units) throws CommonFailureEx;

	void cancel(int units) throws CommonFailureEx;

	QuotaRequestResults requestAsUnits(int units) throws CommonFailureEx;
}
