/*
 * Stand-in for the printer platform's API: tells that a job was created on the queue.
 */
package net.xoaframework.dci.queue;

import net.xoaframework.dci.events.Event;
import net.xoaframework.dci.events.Observable;
import net.xoaframework.dci.jobs.active.Job;

public class QueueJobCreatedEv extends Event {

	public final Job newJob;

	public QueueJobCreatedEv(Observable source, Job newJob) {
		super(source);
		this.newJob = newJob;
	}
}
