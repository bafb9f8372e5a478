/*
 * Stand-in for the printer platform's API: a job on the queue.
 */
package net.xoaframework.dci.jobs.active;

import net.xoaframework.dci.events.Observable;
import net.xoaframework.dci.jobs.graph.JobGraph;

public interface Job extends Observable {

	JobGraph currentGraph();

	NodeManagers nodeManagers();
}
