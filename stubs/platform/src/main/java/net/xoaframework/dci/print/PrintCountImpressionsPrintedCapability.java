/*
 * Stand-in for the printer platform's API: printed impressions, with the image and
 * media characteristics wanted of them.
 */
package net.xoaframework.dci.print;

import net.xoaframework.dci.accountingbasics.CountableItemCapabilityBase;
import net.xoaframework.mfptypes.images.ImageOnMediaAccountingCharacteristicsCapability;

public class PrintCountImpressionsPrintedCapability extends CountableItemCapabilityBase {

	public final ImageOnMediaAccountingCharacteristicsCapability imageCharacteristics;

	public PrintCountImpressionsPrintedCapability(ImageOnMediaAccountingCharacteristicsCapability imageCharacteristics) {
		this.imageCharacteristics = imageCharacteristics;
	}
}
