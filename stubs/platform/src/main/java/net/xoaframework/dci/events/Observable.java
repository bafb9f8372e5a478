/*
 * Stand-in for the printer platform's API: an object that sends events to the observers it
 * is given.
 */
package net.xoaframework.dci.events;

import net.xoaframework.types.CommonFailureEx;

public interface Observable {

	void observe(ObservationInfo client) throws CommonFailureEx;

	void stopObserving(Observer client) throws CommonFailureEx;

	void sendDiagnosticEvent(Observer client, String clientData) throws CommonFailureEx;
}
