/*
 * Stand-in for the printer platform's API: the characteristics
 * wanted of stored images.
 */
package net.xoaframework.documentcreation.storing;

import java.util.Set;

import net.xoaframework.mfptypes.images.ImageAccountingCharacteristicsCapability;
import net.xoaframework.types.support.ValueTag;

public class StoredImageAccountingCharacteristicsCapability extends ImageAccountingCharacteristicsCapability {

	public StoredImageAccountingCharacteristicsCapability(Set<ValueTag<?, ?>> characteristics) {
		super(characteristics);
	}
}
