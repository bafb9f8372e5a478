/*
 * Stand-in for the printer platform's API: runs one node of a job's graph.
 */
package net.xoaframework.dci.jobs.active;

import net.xoaframework.types.InterfaceBase;

public interface NodeManager extends InterfaceBase {
}
