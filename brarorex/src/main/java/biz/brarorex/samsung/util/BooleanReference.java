/*
 * Holds one boolean flag that several threads can read and write.
 */
package biz.brarorex.samsung.util;

/**
 * A reference to a boolean value that can be shared between threads.
 */
public class BooleanReference {
    public volatile boolean value = false;
}
