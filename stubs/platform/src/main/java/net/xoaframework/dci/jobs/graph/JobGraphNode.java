/*
 * Stand-in for the printer platform's API: the base of the nodes of a job's graph.
 */
package net.xoaframework.dci.jobs.graph;

import net.xoaframework.types.support.StructuredDataType;

public abstract class JobGraphNode extends StructuredDataType {
}
