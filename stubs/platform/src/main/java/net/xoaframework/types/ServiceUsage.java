/*
 * Stand-in for the printer platform's API: the services a ServiceSelector finds in the OSGi service registry, got
 * when the usage is made and given back by releaseServices.
 */
package net.xoaframework.types;

import java.lang.reflect.Array;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class ServiceUsage<T> {

	private final BundleContext context;
	private final ServiceReference<?>[] references;
	private final T[] services;

	@SuppressWarnings("unchecked")
	public ServiceUsage(BundleContext context, ServiceSelector<T> selector) {
		this.context = context;
		try {
			ServiceReference<?>[] found = context.getServiceReferences(selector.serviceClass.getName(), null);
			references = found == null ? new ServiceReference<?>[0] : found;
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		services = (T[]) Array.newInstance(selector.serviceClass, references.length);
		for (int i = 0; i < references.length; i++) {
			services[i] = (T) context.getService(references[i]);
		}
	}

	/**
	 * The services found, empty when there are none.
	 */
	public T[] getServices() {
		return services;
	}

	public void releaseServices() {
		for (ServiceReference<?> reference : references) {
			context.ungetService(reference);
		}
	}
}
