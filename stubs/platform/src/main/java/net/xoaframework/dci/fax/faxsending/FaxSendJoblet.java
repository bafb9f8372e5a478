/*
 * Stand-in for the printer platform's API: the joblet that sends a fax.
 */
package net.xoaframework.dci.fax.faxsending;

import net.xoaframework.dci.events.Observable;
import net.xoaframework.types.support.ValueMap;

public interface FaxSendJoblet extends Observable {

	ValueMap objAttributes();
}
