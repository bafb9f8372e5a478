/*
 * Stand-in for the printer platform's API: sends events to the panel's listeners and opens alerts
 * on the panel.
 */
package net.xoaframework.ui.local.definition.eventmanager;

public interface EventProcessor {

	/**
	 * Sends the event with its data to the listener of that name; true when it was delivered.
	 */
	boolean processEvent(String listener, String event, String data);

	/**
	 * Opens an alert with the text and title at the place and size given.
	 */
	void openAlert(String message, String title, int left, int top, int width, int height, boolean modal);
}
