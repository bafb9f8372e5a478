/*
 * Stand-in for the printer platform's API: the countable item of the impressions a
 * scan job stores.
 */
package net.xoaframework.documentcreation.storing;

import net.xoaframework.dci.accountingbasics.CountableItem;

public class StoreCountImpressionsStored extends CountableItem {
}
