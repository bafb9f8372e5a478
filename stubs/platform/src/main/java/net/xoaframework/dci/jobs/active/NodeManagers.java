/*
 * Stand-in for the printer platform's API: the node managers of a job.
 */
package net.xoaframework.dci.jobs.active;

import java.util.List;

import net.xoaframework.types.support.StructuredDataType;

public class NodeManagers extends StructuredDataType {

	public final List<NodeManager> values;

	public NodeManagers(List<NodeManager> values) {
		this.values = values;
	}
}
