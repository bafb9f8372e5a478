/*
 * Stand-in for the printer platform's API: the node manager of a connector node.
 */
package net.xoaframework.dci.jobs.active;

public interface ConnectorManager extends NodeManager {
}
