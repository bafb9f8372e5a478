/*
 * Stand-in for the printer platform's API: collects the characteristics
 * wanted of images; capture gives the ones added so far.
 */
package net.xoaframework.mfptypes.images;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.xoaframework.types.support.ValueTag;

public class ImageAccountingCharacteristicValuesTagsCreator {

	private final Set<ValueTag<?, ?>> tags = new LinkedHashSet<ValueTag<?, ?>>();

	public void add(ValueTag<?, ?> tag) {
		tags.add(tag);
	}

	public Set<ValueTag<?, ?>> capture() {
		return Collections.unmodifiableSet(new LinkedHashSet<ValueTag<?, ?>>(tags));
	}
}
