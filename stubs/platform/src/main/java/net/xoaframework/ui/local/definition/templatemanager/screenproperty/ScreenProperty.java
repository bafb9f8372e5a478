/*
 * Stand-in for the printer platform's API: the kind and size in pixels of the panel's screen.
 */
package net.xoaframework.ui.local.definition.templatemanager.screenproperty;

public interface ScreenProperty {

	UIType getUIType();

	int getScreenWidth();

	int getScreenHeight();

	int getStatusHeight();
}
