/*
 * Stand-in for the printer platform's API: an authority an application adds to the user session.
 */
package net.xoaframework.aa;

public interface AaAuthority {
}
