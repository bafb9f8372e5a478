/*
 * Stand-in for the printer platform's API: the node manager of a joblet node; its active
 * element is the joblet that runs.
 */
package net.xoaframework.dci.jobs.active;

import net.xoaframework.dci.events.Observable;

public interface JobletManager extends NodeManager, Observable {

	Object activeElement();
}
