/*
 * Stand-in for the printer platform's API: the joblet that composes a document from images.
 */
package net.xoaframework.documentcreation.composing;

import net.xoaframework.dci.events.Observable;
import net.xoaframework.types.support.ValueMap;

public interface ComposeJoblet extends Observable {

	ValueMap objAttributes();
}
