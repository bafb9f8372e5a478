/*
 * Stand-in for the printer platform's API: the countable item of printed impressions, with
 * the characteristics of the image and the media it is printed on.
 */
package net.xoaframework.dci.print;

import net.xoaframework.dci.accountingbasics.CountableItem;
import net.xoaframework.mfptypes.images.ImageOnMediaAccountingCharacteristicValues;

public class PrintCountImpressionsPrinted extends CountableItem {

	public final ImageOnMediaAccountingCharacteristicValues imageCharacteristics;

	public PrintCountImpressionsPrinted(ImageOnMediaAccountingCharacteristicValues imageCharacteristics) {
		this.imageCharacteristics = imageCharacteristics;
	}
}
