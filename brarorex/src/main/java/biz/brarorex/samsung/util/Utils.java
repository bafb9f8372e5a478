/*
 * Helpers for OSGi services: a filter hook that selects services by their reference, and a
 * blocking wait that returns the first service of a class that passes the filter. The wait
 * combines a service listener with a check of services that are already registered, under one
 * lock, so that a registration is not missed in the gap between the two.
 */
package biz.brarorex.samsung.util;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class Utils {
    private static final Logger logger = Logger.getLogger(Utils.class);

    /**
     * Interface to define a filter for OSGi services to enable switching on attribute values.
     */
    public interface ServiceFilter {
        boolean allow(ServiceReference ref);
    }
    
    /**
     * Waits for an osgi service that may get registered in the future.
     * This call returns when the service has been registered.
     * 
     * @param bundleContext Bundle Context under which to listen for registrations.
     * @param clazz Class (interface) of the service
     * @param filter Optional filter the service must pass; null accepts any service.
     * @return Reference to the registered service.
     * @throws InterruptedException
     */
    public static ServiceReference waitForService(final BundleContext bundleContext, final Class<?> clazz, final ServiceFilter filter) throws InterruptedException {

        // The listener sets this holder and the waiting thread reads it; its own monitor is the
        // lock and the signal between them.
        final Reference<ServiceReference> serviceReferenceRef = new Reference<ServiceReference>();

        // create listener
        final ServiceListener listener = new ServiceListener() {
            @Override
            public void serviceChanged(ServiceEvent evt) {

                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder().append(clazz.getSimpleName()).append(" event listener: ").append(evt).toString());
                }
                switch (evt.getType()) {
                    case ServiceEvent.REGISTERED:
                        ServiceReference ref = evt.getServiceReference();
                        // Events for services the filter rejects are ignored, and the wait goes
                        // on.
                        if(filter == null || filter.allow(ref)) {
                            synchronized (serviceReferenceRef) {
                                serviceReferenceRef.value = ref;
                                serviceReferenceRef.notifyAll();
                            }
                        }
                        break;
                    default:
                }
            }
        };

        // The lock is held while the listener is added and the existing services are checked.
        // Framework events delivered on other threads block at the listener's synchronized block
        // until wait() releases the lock, so none is lost.
        synchronized (serviceReferenceRef) {

            String serviceFilter = new StringBuilder().append("(objectclass=").append(clazz.getName()).append(")").toString();
            try {
                // The framework filter limits events to this class; for example, Configuration
                // gives "(objectclass=net.xoaframework.configuration.Configuration)".
                bundleContext.addServiceListener(listener, serviceFilter);

                //
                // Catch the case where the service was registered before the listener was added.
                // The ServiceReferences can be null if no services are yet available.
                //
                ServiceReference[] existingServices = bundleContext.getServiceReferences(clazz.getName(), null);                    
                // Each already-registered service is replayed as a REGISTERED event through the
                // same listener and filter. The listener runs on this thread, which already holds
                // the lock, so the monitor is re-entered. If several services match, the last one
                // replayed is kept.
                if (existingServices != null) {
                    for (ServiceReference ref : existingServices) {
                        listener.serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, ref));
                    }
                }

            } catch (InvalidSyntaxException ex) {
                logger.error(ex, ex);
            }

            // The loop re-checks the value after each wake-up, so waking without a value set just
            // waits again. Interrupting the thread throws InterruptedException out of this method.
            // Either way the listener is removed.
            try {
                while (serviceReferenceRef.value == null) {
                    // wait for ref...
                    serviceReferenceRef.wait();
                }

                // The value returned is the one most recently set when the loop ended, which is
                // always non-null.
                return serviceReferenceRef.value;
            } finally {
                bundleContext.removeServiceListener(listener);
            }
        }
    }
}
