/*
 * Stand-in for the printer platform's API: the attributes every joblet has.
 */
package net.xoaframework.dci.jobs.attributes;

import net.xoaframework.types.support.ValueTag;

public class JobletAttribute {

	public static final ValueTag<JobletAttribute, Object> JOBLET_COUNTS_ATTR = new ValueTag<JobletAttribute, Object>("JOBLET_COUNTS_ATTR");
}
