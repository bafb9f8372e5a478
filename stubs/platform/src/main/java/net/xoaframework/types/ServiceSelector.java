/*
 * Stand-in for the printer platform's API: selects the services of one class in the OSGi service registry.
 */
package net.xoaframework.types;

public class ServiceSelector<T> {

	public final Class<T> serviceClass;

	public ServiceSelector(Class<T> serviceClass) {
		this.serviceClass = serviceClass;
	}
}
