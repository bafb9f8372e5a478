/*
 * Runs an Interruptible on a new named thread as soon as the resource is obtained, and interrupts
 * that thread when it is released. It does not wait for the thread to finish.
 */
package biz.brarorex.samsung.util;

import org.apache.log4j.Logger;

/**
 * Thread resource that uses Interruptible to interrupt and terminate.
 *
 */
public class ThreadResource extends Resource<Thread> {
    private static final Logger logger = Logger.getLogger(ThreadResource.class);

    private final String _name;
    private final Interruptible _interruptible;

    public ThreadResource(String name, Interruptible interruptible) {
        super(name);
        _name = name;
        _interruptible = interruptible;
    }

    @Override
    protected Thread obtainImpl() throws InterruptedException {
        // Ending by InterruptedException counts as a normal stop and is logged at debug. Anything
        // else thrown is logged as an error, so nothing escapes the thread.
        Thread result = new Thread(new Runnable() {  
            @Override
            public void run() {
                try {
                    _interruptible.run();
                } catch (InterruptedException ex) {
                    logger.debug(new StringBuilder().append(_name).append(" interrupted").toString());
                } catch (Throwable ex) {
                    logger.error(new StringBuilder().append("Error running thread: ").append(_name).append(" ").append(ex.getMessage()).toString(), ex);
                }       
            }   
        }, _name);
        // The thread starts before obtain returns, so it may already be running, or even finished,
        // when the caller gets it.
        result.start();
        return result;
    }

    @Override public void releaseImpl() {
        logger.debug(new StringBuilder().append("interrupting ").append(_name).toString());
        // Interrupting only asks the thread to stop. It ends only if the Interruptible reacts by
        // throwing or returning.
        _value.interrupt();
    }
}
