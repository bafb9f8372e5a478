/*
 * Stand-in for the printer platform's API: names one value of a ValueMap; O is the type that
 * defines the tag, V the type of the value.
 */
package net.xoaframework.types.support;

public class ValueTag<O, V> {

	public final String name;

	public ValueTag(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
