/*
 * Holds one object reference that several threads can read and write.
 */
package biz.brarorex.samsung.util;

/**
 * A reference to an Object that can be shared between threads.
 * The value should be accessed in a synchronized block.
 *
 * @param <T>
 */
public class Reference<T> {
    public volatile T value = null;
}
