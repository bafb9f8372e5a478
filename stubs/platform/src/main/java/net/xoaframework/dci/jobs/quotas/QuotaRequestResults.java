/*
 * Stand-in for the printer platform's API: what a quota request allowed: the number of
 * groups and of units.
 */
package net.xoaframework.dci.jobs.quotas;

import net.xoaframework.types.support.StructuredDataType;

public class QuotaRequestResults extends StructuredDataType {

	public final int atomicCountsAllowed;
	public final QuotaAllocationResult result;
	public final int unitsAllowed;
	public final boolean pending;

	public QuotaRequestResults(int atomicCountsAllowed, QuotaAllocationResult result, int unitsAllowed, boolean pending) {
		this.atomicCountsAllowed = atomicCountsAllowed;
		this.result = result;
		this.unitsAllowed = unitsAllowed;
		this.pending = pending;
	}
}
