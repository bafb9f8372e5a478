/*
 * Stand-in for the printer platform's API: whether images are on one side of a sheet or on both.
 */
package net.xoaframework.mfptypes;

import net.xoaframework.types.support.DynamicEnum;

public class SimplePlex extends DynamicEnum {

	public static final SimplePlex SP_SIMPLEX = new SimplePlex("SP_SIMPLEX");
	public static final SimplePlex SP_DUPLEX = new SimplePlex("SP_DUPLEX");

	public SimplePlex(String value) {
		super(value);
	}
}
