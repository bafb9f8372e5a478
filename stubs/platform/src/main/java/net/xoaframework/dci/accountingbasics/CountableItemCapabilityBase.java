/*
 * Stand-in for the printer platform's API: the base of the descriptions of one kind
 * of countable item and the characteristics wanted of it.
 */
package net.xoaframework.dci.accountingbasics;

import net.xoaframework.types.support.StructuredDataType;

public abstract class CountableItemCapabilityBase extends StructuredDataType {
}
