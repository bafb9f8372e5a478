/*
 * Stand-in for the printer platform's API: the base of the platform's enumerations; two
 * constants are equal when they are of one type and have one value.
 */
package net.xoaframework.types.support;

public abstract class DynamicEnum {

	public final String value;

	protected DynamicEnum(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && value.equals(((DynamicEnum) other).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
