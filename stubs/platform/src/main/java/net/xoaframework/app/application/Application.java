/*
 * Stand-in for the printer platform's API: an application of the device, with its meta
 * information and its configurations.
 */
package net.xoaframework.app.application;

import java.util.List;

import net.xoaframework.app.application.configuration.AppConfiguration;

public interface Application {

	String getMetaInfo(EAppKey key);

	List<AppConfiguration> getConfigurations();
}
