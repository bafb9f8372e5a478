/*
 * Stand-in for the printer platform's API: stored impressions, with the
 * image characteristics wanted of them.
 */
package net.xoaframework.documentcreation.storing;

import net.xoaframework.dci.accountingbasics.CountableItemCapabilityBase;

public class StoreCountImpressionsStoredCapability extends CountableItemCapabilityBase {

	public final StoredImageAccountingCharacteristicsCapability imageCharacteristics;

	public StoreCountImpressionsStoredCapability(StoredImageAccountingCharacteristicsCapability imageCharacteristics) {
		this.imageCharacteristics = imageCharacteristics;
	}
}
