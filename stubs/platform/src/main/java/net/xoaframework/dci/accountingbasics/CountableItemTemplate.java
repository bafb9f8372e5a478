/*
 * Stand-in for the printer platform's API: the countable items a quota session is
 * interested in.
 */
package net.xoaframework.dci.accountingbasics;

import net.xoaframework.types.support.StructuredDataType;

public class CountableItemTemplate extends StructuredDataType {

	public final CountableItemCapability capability;

	public CountableItemTemplate(CountableItemCapability capability) {
		this.capability = capability;
	}
}
