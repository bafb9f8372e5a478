/*
 * Stand-in for the printer platform's API: a node of a job's graph that runs a joblet.
 */
package net.xoaframework.dci.jobs.graph;

import net.xoaframework.types.support.ValueMap;

public class JobletNode extends JobGraphNode {

	public final ValueMap jobletParameters;

	public JobletNode(ValueMap jobletParameters) {
		this.jobletParameters = jobletParameters;
	}
}
