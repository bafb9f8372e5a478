/*
 * Stand-in for the printer platform's API: the graph of a job.
 */
package net.xoaframework.dci.jobs.graph;

import net.xoaframework.types.support.StructuredDataType;

public class JobGraph extends StructuredDataType {

	public final JobGraphNodes entries;

	public JobGraph(JobGraphNodes entries) {
		this.entries = entries;
	}
}
