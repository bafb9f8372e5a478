/*
 * Collects obtained resources on a stack so that a single release call frees them all, last
 * obtained first.
 */
package biz.brarorex.samsung.util;

import java.util.Stack;

/**
 * Container of resources that are eventually released.
 */
public class Resources {
    private Stack<Resource<?>> _stack = new Stack<Resource<?>>();

    /**
     * Obtain a Resource and add it to the stack of resources so that it is eventually released.
     * 
     * Clients should still call release on the Resources class to release all 
     * resources on a "top level" - somewhere. There may be multiple such "top levels"
     * in a code.
     * One such top level example:
     *             public (void / Object) someMainMethod() {
     *                  Resources resources = new Resources();
     *                      try {
     *                          (doStuff with resources)
     *                  } catch (SomeException ex) {
     *                      (handle) ...
     *                  } finally {
     *                      resources.release();
     *                  }
     *             }
     *             
     * @param <T> Resource type.
     * @param <Ex> Exception that may be thrown by the resource.
     * @param resource The resource.
     * @return The value of the obtained resource.
     * @throws Ex Resource throws an exception during creation.
     */
    public synchronized <T, Ex extends Exception> T add(Resource<T> resource) throws Ex {
        // The resource is pushed only after obtain returns. A resource whose obtain throws is
        // never on the stack, so it is never released.
        T value = resource.obtain();
        _stack.add(resource);
        return value;
    }

    /**
     * Release all resources in this stack.  Resources are released in the
     * reverse order of their creation.
     */
    public final synchronized void release() {
        // Each resource is popped before it is released. If a release throws, the loop stops, and
        // the resources below it stay on the stack for a later call.
        while (!_stack.isEmpty()) {
            _stack.pop().release();
        }
    }

}
