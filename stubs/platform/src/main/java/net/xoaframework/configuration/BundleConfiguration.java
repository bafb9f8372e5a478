/*
 * Stand-in for the printer platform's API: the settings the device keeps for one bundle.
 */
package net.xoaframework.configuration;

import java.util.Map;

public interface BundleConfiguration {

	Map<String, String> getAll();

	void putAll(Map<String, String> settings);
}
