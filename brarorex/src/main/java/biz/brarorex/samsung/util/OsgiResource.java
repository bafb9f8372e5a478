/*
 * Wraps an OSGi service that is expected to be registered already. The reference is looked up
 * once, at construction. Obtaining gets the service and releasing ungets it.
 */
package biz.brarorex.samsung.util;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * OSGi service resource.
 * 
 * @param <T> Type of the service.
 */
public class OsgiResource<T> extends Resource<T> {

    private final BundleContext _bundleContext;
    private final ServiceReference _serviceRef;
    private final Class<T> _clazz;

    public OsgiResource(final BundleContext bundleContext, Class<T> clazz) {
        super(clazz.getSimpleName());
        _bundleContext = bundleContext;
        // The lookup happens only here. If no service is registered at this moment, the field
        // stays null and every later obtain fails.
        _serviceRef = bundleContext.getServiceReference(clazz.getName());
        _clazz = clazz;
    }

    @Override
    protected T obtainImpl() throws Exception {
        // This turns a missing service into an exception, which obtain passes on to the caller.
        if (_serviceRef == null) {
            throw new Exception(new StringBuilder("Unable to obtain service reference for: ").append(_clazz).toString());
        }
        return (T) _bundleContext.getService(_serviceRef);
    }

    @Override public void releaseImpl() {
        _bundleContext.ungetService(_serviceRef);
    }
}
