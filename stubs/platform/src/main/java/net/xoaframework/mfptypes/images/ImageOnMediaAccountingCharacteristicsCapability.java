/*
 * Stand-in for the printer platform's API: the characteristics wanted
 * of images on media.
 */
package net.xoaframework.mfptypes.images;

import java.util.Set;

import net.xoaframework.types.support.ValueTag;

public class ImageOnMediaAccountingCharacteristicsCapability extends ImageAccountingCharacteristicsCapability {

	public ImageOnMediaAccountingCharacteristicsCapability(Set<ValueTag<?, ?>> characteristics) {
		super(characteristics);
	}
}
