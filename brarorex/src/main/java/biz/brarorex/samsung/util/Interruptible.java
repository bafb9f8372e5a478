/*
 * Work meant for a thread, which ends by throwing InterruptedException when interrupted.
 */
package biz.brarorex.samsung.util;

/**
 * An object that runs in a thread and
 * the thread is interruptable via a 
 * InterruptedException being thrown.
 */
public interface Interruptible {
    void run() throws InterruptedException;
}
