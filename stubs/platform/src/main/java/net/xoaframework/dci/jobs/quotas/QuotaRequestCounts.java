/*
 * Stand-in for the printer platform's API: the units a quota request asks for, in groups
 * that are each allowed whole or not at all.
 */
package net.xoaframework.dci.jobs.quotas;

import java.util.List;

import net.xoaframework.types.support.StructuredDataType;

public class QuotaRequestCounts extends StructuredDataType {

	public final List<Integer> atomicCount;

	public QuotaRequestCounts(List<Integer> atomicCount) {
		this.atomicCount = atomicCount;
	}
}
