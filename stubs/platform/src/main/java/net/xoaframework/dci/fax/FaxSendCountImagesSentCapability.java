/*
 * Stand-in for the printer platform's API: the fax images sent, with the image
 * characteristics wanted of them.
 */
package net.xoaframework.dci.fax;

import net.xoaframework.dci.accountingbasics.CountableItemCapabilityBase;
import net.xoaframework.mfptypes.images.ImageAccountingCharacteristicsCapability;

public class FaxSendCountImagesSentCapability extends CountableItemCapabilityBase {

	public final ImageAccountingCharacteristicsCapability imageCharacteristics;

	public FaxSendCountImagesSentCapability(ImageAccountingCharacteristicsCapability imageCharacteristics) {
		this.imageCharacteristics = imageCharacteristics;
	}
}
