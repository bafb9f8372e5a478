/*
 * Stand-in for the printer platform's API: the states of a LifecycleObject.
 */
package net.xoaframework.dci.lifecycle;

import net.xoaframework.types.support.DynamicEnum;

public class LifecycleState extends DynamicEnum {

	public static final LifecycleState LS_CREATED = new LifecycleState("LS_CREATED");

	public LifecycleState(String value) {
		super(value);
	}
}
