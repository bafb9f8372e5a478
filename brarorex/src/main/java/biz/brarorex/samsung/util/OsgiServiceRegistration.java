/*
 * Publishes a given object as an OSGi service under the name of the class or interface it is
 * given. Releasing unregisters it.
 */
package biz.brarorex.samsung.util;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Wrapper for registering an osgi service as a resource.
 * Unregisters the osgi service on release.
 *
 */
public class OsgiServiceRegistration<ServiceType> extends Resource<ServiceRegistration> {
    private final BundleContext _bundleContext;
    private final Class<ServiceType> _clazz;
    private final ServiceType _service;
      
    public OsgiServiceRegistration(BundleContext bundleContext, String name, Class<ServiceType> clazz, ServiceType service) {
        super(name);
        _bundleContext = bundleContext;
        _clazz = clazz;
        _service = service;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ServiceRegistration obtainImpl() throws IllegalStateException {

        // No service properties are passed, so the registration carries only the properties that
        // the framework adds itself.
        return _bundleContext.registerService(_clazz.getName(), _service, null);
    }

    @Override public void releaseImpl() {
        _value.unregister();
    }
}
