/*
 * Stand-in for the printer platform's API: the quota session of one job.
 */
package net.xoaframework.dci.jobs.quotas;

import net.xoaframework.dci.accountingbasics.CountableItem;
import net.xoaframework.dci.accountingbasics.CountableItemCapability;
import net.xoaframework.dci.accountingbasics.CountableItemTemplate;
import net.xoaframework.types.CommonFailureEx;

public interface QuotaSession {

	CountableItemTemplate itemsOfInterest();

	QuotaAllocationByRequest allocateByRequest(CountableItem demand) throws CommonFailureEx;

	QuotaAllocationByDemand allocateByDemand(CountableItem demand) throws CommonFailureEx;

	QuotaAllocationByPartialRequest allocateByPartialRequest(CountableItem minimalAcceptableSuccessfulRequest,
		CountableItemCapability unknownCharacteristics) throws CommonFailureEx;

	void reset() throws CommonFailureEx;

	void disconnect() throws CommonFailureEx;
}
