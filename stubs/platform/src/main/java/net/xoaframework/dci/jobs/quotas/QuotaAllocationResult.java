/*
 * Stand-in for the printer platform's API: the outcome of a quota request.
 */
package net.xoaframework.dci.jobs.quotas;

import net.xoaframework.types.support.DynamicEnum;

public class QuotaAllocationResult extends DynamicEnum {

	public static final QuotaAllocationResult QAR_AVAILABLE = new QuotaAllocationResult("QAR_AVAILABLE");
	public static final QuotaAllocationResult QAR_DENIED = new QuotaAllocationResult("QAR_DENIED");

	public QuotaAllocationResult(String value) {
		super(value);
	}
}
