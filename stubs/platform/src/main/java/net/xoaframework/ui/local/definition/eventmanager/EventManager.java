/*
 * Stand-in for the printer platform's API: the service that passes events to the panel.
 */
package net.xoaframework.ui.local.definition.eventmanager;

public interface EventManager {

	EventProcessor getEventProcessor();
}
