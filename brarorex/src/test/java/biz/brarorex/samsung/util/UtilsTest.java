/*
 * Checks that Utils.waitForService returns the service reference it finds and removes every
 * service listener it added, with reflection proxies standing in for the OSGi framework.
 */
package biz.brarorex.samsung.util;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class UtilsTest {

	@Test
	public void waitForServiceRemovesItsListener() throws Exception {
		final ServiceReference ref = (ServiceReference) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServiceReference.class }, (proxy, method, args) -> null);
		final Set<Object> listeners = new HashSet<Object>();
		// The context proxy records listeners as they are added and removed and answers each
		// reference lookup with ref; any other call yields null.
		BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BundleContext.class }, (proxy, method, args) -> {
			if (method.getName().equals("addServiceListener")) {
				listeners.add(args[0]);
			} else if (method.getName().equals("removeServiceListener")) {
				listeners.remove(args[0]);
			} else if (method.getName().equals("getServiceReferences")) {
				return new ServiceReference[] { ref };
			}
			return null;
		});
		assertSame(ref, Utils.waitForService(context, Runnable.class, null));
		// An empty set means each listener that was added has been removed again.
		assertTrue(listeners.isEmpty());
	}
}
