/*
 * Stand-in for the printer platform's API: describes the component that implements an object.
 */
package net.xoaframework.types;

import java.util.Map;

public interface ComponentDef {

	String getComponentName();

	Map<String, String> getComponentAttributes();
}
