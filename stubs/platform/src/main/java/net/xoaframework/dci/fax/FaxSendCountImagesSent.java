/*
 * Stand-in for the printer platform's API: the countable item of the images a fax job sends.
 */
package net.xoaframework.dci.fax;

import net.xoaframework.dci.accountingbasics.CountableItem;

public class FaxSendCountImagesSent extends CountableItem {
}
