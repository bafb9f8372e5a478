/*
 * Stand-in for the printer platform's API: the panel's portal, whose home page the applications
 * link to.
 */
package net.xoaframework.ui.local.definition.templatemanager;

public interface PortalRegister {

	String getHome();
}
