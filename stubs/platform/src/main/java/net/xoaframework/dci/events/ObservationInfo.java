/*
 * Stand-in for the printer platform's API: an observer to register with an Observable.
 */
package net.xoaframework.dci.events;

public class ObservationInfo {

	public final Observer client;
	public final boolean diagnostics;

	public ObservationInfo(Observer client, boolean diagnostics) {
		this.client = client;
		this.diagnostics = diagnostics;
	}
}
