/*
 * Base for things that are acquired once and released once. Subclasses supply obtainImpl and
 * releaseImpl, while obtain and release add logging and guard against a second release. Resources
 * calls these methods and keeps their order.
 */
package biz.brarorex.samsung.util;

import org.apache.log4j.Logger;

/**
 * A particular resource type than has to be obtained and then later released.
 * Exceptions thrown while obtaining are propagated to the caller.
 * 
 * @param <T> Resource type.
 */
public abstract class Resource<T> {
    
    private static final Logger logger = Logger.getLogger(Resource.class);

    private final String _name;

    /**
     * Set only after releaseImpl returns normally. If it throws, the flag stays false and a later
     * release tries again.
     */
    private boolean _released;

    /**
     * The resource value.  The resource value may not be
     * available.
     */
    protected T _value = null;

    protected Resource(String name) {
        this._name = name;
    }

    /**
     * Implementation of obtaining the resource.
     * Clients should call obtain.
     * 
     * @param <Ex> Allows exceptions to be passed along to the client.
     * @return The "obtained" resource.  May be null depending on implementation.
     * @throws Ex
     */
    protected abstract <Ex extends Exception> T obtainImpl() throws Ex;

    /**
     * Obtain the resource.  If the resource cannot be obtained this implementation
     * also logs to the logger.
     * 
     * @param <Ex> The type of the possible exception...
     * @return Resource that has been obtained.
     * @throws Ex Possible exception thrown by the implementation of the resource create.
     */
    final <Ex extends Exception> T obtain() throws Ex {
        logger.debug(new StringBuilder("obtaining ").append(_name).toString());
        try {
            // The result is stored in _value before it is returned, so that releaseImpl in
            // subclasses can use it.
            return _value = obtainImpl();
        } finally {
            // This runs on both outcomes. A null result and an exception both log an error, and
            // the exception still reaches the caller.
            if (_value == null) {
                logger.error(new StringBuilder("could not obtain resource:").append(_name).toString());
            }
        }
    }

    /**
     * Implementation for releasing the resource.
     */
    protected abstract void releaseImpl();

    /**
     * Synchronized release for releasing the resource.
     * Any caller should call this method after obtain is complete.
     * Releasing more than once has no further effect.
     */
    final synchronized void release() {
        // Because the check and the flag update are synchronized together, concurrent callers run
        // releaseImpl at most once after it succeeds.
        if (!_released) {
            logger.debug(new StringBuilder("releasing ").append(_name).toString());
            releaseImpl();
            _released = true;
        }
    }
    
}
