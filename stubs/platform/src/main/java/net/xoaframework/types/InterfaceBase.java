/*
 * Stand-in for the printer platform's API: what every platform object tells about itself.
 */
package net.xoaframework.types;

public interface InterfaceBase {

	ComponentDef implementation();

	String debugDesc();
}
