/*
 * Stand-in for the printer platform's API: one named configuration of an application, whose values
 * other applications may set.
 */
package net.xoaframework.app.application.configuration;

public interface AppConfiguration {

	/**
	 * Describes a configuration.
	 */
	class Descriptor {

		public final String name;

		public Descriptor(String name) {
			this.name = name;
		}
	}

	Descriptor getDescriptor();

	void put(String key, Object value);
}
