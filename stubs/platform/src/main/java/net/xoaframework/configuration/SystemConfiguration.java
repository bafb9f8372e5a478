/*
 * Stand-in for the printer platform's API: the device's system settings.
 */
package net.xoaframework.configuration;

import java.util.Map;

public interface SystemConfiguration {

	Map<String, String> getAll();
}
