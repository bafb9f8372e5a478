/*
 * Adds a log4j appender to a logger when obtained, and detaches and closes it when released;
 * subclasses only build the appender.
 */
package biz.brarorex.samsung.util;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

/**
 * A log4j appender that is used as a resource.
 *
 */
public abstract class LogAppenderResource extends Resource<Appender> {
    final Logger _logger;

    public LogAppenderResource(Logger logger, String topic) {
        super(topic);
        _logger = logger;
     }

    @Override 
    protected Appender obtainImpl() throws Exception {
        Appender appender = obtainAppender();
         _logger.addAppender(appender);
        return appender;
    }

    protected abstract Appender obtainAppender() throws Exception;

    /**
     * The appender is removed from the logger before it is closed, so the logger does not keep
     * writing to a closed appender.
     */
    @Override public final void releaseImpl() {
        _logger.removeAppender(_value);
        _value.close();
    }


}
