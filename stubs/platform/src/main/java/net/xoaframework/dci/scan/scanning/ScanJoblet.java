/*
 * Stand-in for the printer platform's API: the joblet that scans.
 */
package net.xoaframework.dci.scan.scanning;

import net.xoaframework.dci.events.Observable;

public interface ScanJoblet extends Observable {
}
