/*
 * Stand-in for the printer platform's API: the characteristics wanted of images.
 */
package net.xoaframework.mfptypes.images;

import java.util.Set;

import net.xoaframework.types.support.StructuredDataType;
import net.xoaframework.types.support.ValueTag;

public class ImageAccountingCharacteristicsCapability extends StructuredDataType {

	public final Set<ValueTag<?, ?>> characteristics;

	public ImageAccountingCharacteristicsCapability(Set<ValueTag<?, ?>> characteristics) {
		this.characteristics = characteristics;
	}
}
