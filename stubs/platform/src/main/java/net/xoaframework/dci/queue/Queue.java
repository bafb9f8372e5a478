/*
 * Stand-in for the printer platform's API: the job queue; it tells its observers of new jobs.
 */
package net.xoaframework.dci.queue;

import net.xoaframework.dci.events.Observable;

public interface Queue extends Observable {
}
