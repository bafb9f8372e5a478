/*
 * Stand-in for the printer platform's API: a node of a job's graph that joins joblets.
 */
package net.xoaframework.dci.jobs.graph;

import net.xoaframework.types.support.ValueMap;

public class ConnectorNode extends JobGraphNode {

	public final ValueMap connectorParameters;

	public ConnectorNode(ValueMap connectorParameters) {
		this.connectorParameters = connectorParameters;
	}
}
