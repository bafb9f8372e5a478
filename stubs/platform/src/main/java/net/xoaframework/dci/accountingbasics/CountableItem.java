/*
 * Stand-in for the printer platform's API: the base of the items a job counts, such as
 * printed impressions.
 */
package net.xoaframework.dci.accountingbasics;

import net.xoaframework.types.support.StructuredDataType;

public abstract class CountableItem extends StructuredDataType {
}
