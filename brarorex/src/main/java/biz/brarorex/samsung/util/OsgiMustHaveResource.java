/*
 * Blocks at construction until a matching OSGi service is registered. After that, obtain fetches
 * the service object and release returns it to the framework.
 */
package biz.brarorex.samsung.util;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Osgi resource that waits for the osgi service to be registered
 * before it is obtained.
 *
 */
public class OsgiMustHaveResource<T> extends Resource<T> {

    private final BundleContext _bundleContext;
    private final ServiceReference _serviceRef;

    public OsgiMustHaveResource(final BundleContext bundleContext, Class<T> clazz, Utils.ServiceFilter filter) throws InterruptedException {
        super(clazz.getSimpleName());
        _bundleContext = bundleContext;
        // This call can block without limit. Interrupting the thread ends the wait with
        // InterruptedException, and then no resource is built. A null filter accepts any service
        // of the class.
        _serviceRef = Utils.waitForService(bundleContext, clazz, filter);
    }

    public OsgiMustHaveResource(final BundleContext bundleContext, Class<T> clazz) throws InterruptedException {
        this(bundleContext, clazz, null);
    }

    @Override
    protected T obtainImpl() {
        return (T) _bundleContext.getService(_serviceRef);
    }

    @Override public void releaseImpl() {
        _bundleContext.ungetService(_serviceRef);
    }
}
