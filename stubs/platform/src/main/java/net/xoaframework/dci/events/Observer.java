/*
 * Stand-in for the printer platform's API: receives the events of the Observables it observes.
 */
package net.xoaframework.dci.events;

import net.xoaframework.types.InterfaceBase;

public interface Observer extends InterfaceBase {

	void eventOccurred(Observable source, Event event);

	void disconnected(Observable source);
}
