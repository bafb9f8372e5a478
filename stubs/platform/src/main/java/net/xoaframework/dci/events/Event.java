/*
 * Stand-in for the printer platform's API: an event that an Observable sends to its observers.
 */
package net.xoaframework.dci.events;

public class Event {

	public final Observable source;

	public Event(Observable source) {
		this.source = source;
	}
}
