/*
 * Stand-in for the printer platform's API: tells that a joblet entered a new state.
 */
package net.xoaframework.dci.jobs.active;

import net.xoaframework.dci.events.Event;
import net.xoaframework.dci.events.Observable;

public class JobletStateChangeEv extends Event {

	public final Object newState;

	public JobletStateChangeEv(Observable source, Object newState) {
		super(source);
		this.newState = newState;
	}
}
