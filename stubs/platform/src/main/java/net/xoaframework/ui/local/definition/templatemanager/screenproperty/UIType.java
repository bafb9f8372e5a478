/*
 * Stand-in for the printer platform's API: the kinds of panel.
 */
package net.xoaframework.ui.local.definition.templatemanager.screenproperty;

public enum UIType {
	UI_TYPE_2
}
