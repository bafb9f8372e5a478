/*
 * Stand-in for the printer platform's API: the configuration service, giving the calling bundle's
 * settings and the system's settings.
 */
package net.xoaframework.configuration;

public interface Configuration {

	BundleConfiguration getBundleConfiguration();

	SystemConfiguration getSystemConfiguration();
}
