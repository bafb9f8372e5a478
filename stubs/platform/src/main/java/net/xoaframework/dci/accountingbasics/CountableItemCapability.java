/*
 * Stand-in for the printer platform's API: the kinds of countable item allowed.
 */
package net.xoaframework.dci.accountingbasics;

import java.util.List;

import net.xoaframework.types.support.StructuredDataType;

public class CountableItemCapability extends StructuredDataType {

	public final List<CountableItemCapabilityBase> allowedValues;

	public CountableItemCapability(List<CountableItemCapabilityBase> allowedValues) {
		this.allowedValues = allowedValues;
	}
}
