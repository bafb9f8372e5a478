/*
 * Registers an OSGi EventHandler for one event topic when obtained, and unregisters it when
 * released. The resource name is built from the topic, so topic "a/b" gives "event handler: a/b".
 */
package biz.brarorex.samsung.util;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Wrapper for registering an event handler in osgi as a resource.
 * Unregisters the event handler on release.
 *
 */
public class OsgiEventHandler extends Resource<ServiceRegistration> {
    private final BundleContext _bundleContext;
    private final String _topic;
    private final EventHandler _handler;

    public OsgiEventHandler(BundleContext bundleContext, String topic, EventHandler handler) {
        super(new StringBuilder("event handler: ").append(topic).toString());
        _bundleContext = bundleContext;
        _topic = topic;
        _handler = handler;
    }

    @Override
    protected ServiceRegistration obtainImpl() throws IllegalStateException {

        // The EVENT_TOPIC property must be a String array, so it is given as a one-element array.
        // The anonymous Hashtable subclass fills it in its initializer.
        return _bundleContext.registerService(EventHandler.class.getName(), _handler, new Hashtable<String, Object>() {{
                put(EventConstants.EVENT_TOPIC, new String []{ _topic });
            }});
    }

    @Override public void releaseImpl() {
        _value.unregister();
    }
}
