/*
 * Stand-in for the printer platform's API: how the portal shows an application icon.
 */
package net.xoaframework.ui.local.plugin;

public enum LUIStatusType {
	ENABLED, HIDDEN
}
