/*
 * Stand-in for the printer platform's API: the nodes of a job's graph.
 */
package net.xoaframework.dci.jobs.graph;

import java.util.List;

import net.xoaframework.types.support.StructuredDataType;

public class JobGraphNodes extends StructuredDataType {

	public final List<JobGraphNode> entries;

	public JobGraphNodes(List<JobGraphNode> entries) {
		this.entries = entries;
	}
}
