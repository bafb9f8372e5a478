/*
 * Stand-in for the printer platform's API: the joblet that prints.
 */
package net.xoaframework.dci.print.printing;

import net.xoaframework.dci.events.Observable;

public interface PrintJoblet extends Observable {
}
