/*
 * Stand-in for the printer platform's API: tells that attributes of the source changed;
 * changedAttributes holds their new values.
 */
package net.xoaframework.dci.attributebasics;

import net.xoaframework.dci.events.Event;
import net.xoaframework.dci.events.Observable;
import net.xoaframework.types.support.ValueMap;

public class AttributeChangeEv extends Event {

	public final ValueMap changedAttributes;

	public AttributeChangeEv(Observable source, ValueMap changedAttributes) {
		super(source);
		this.changedAttributes = changedAttributes;
	}
}
