/*
 * Stand-in for the printer platform's API: a bundle's way to the platform services in the OSGi
 * service registry.
 */
package net.xoaframework.plugincontext;

import net.xoaframework.types.ServiceSelector;
import net.xoaframework.types.ServiceUsage;

import org.osgi.framework.BundleContext;

public class XOAPluginContext {

	private final BundleContext context;

	public XOAPluginContext(BundleContext context) {
		this.context = context;
	}

	/**
	 * Gets the services the selector finds, or null when there is none; the caller gives them back
	 * with releaseServices.
	 */
	public <T> ServiceUsage<T> getServiceUsage(ServiceSelector<T> selector) {
		ServiceUsage<T> usage = new ServiceUsage<T>(context, selector);
		return usage.getServices().length == 0 ? null : usage;
	}
}
