/*
 * Stand-in for the printer platform's API: the characteristics of an image on
 * a medium, kept under the tags of ImageAccountingCharacteristic and MediaBaseCharacteristic.
 */
package net.xoaframework.mfptypes.images;

import net.xoaframework.types.support.StructuredDataType;
import net.xoaframework.types.support.ValueMap;

public class ImageOnMediaAccountingCharacteristicValues extends StructuredDataType {

	public final ValueMap values;

	public ImageOnMediaAccountingCharacteristicValues(ValueMap values) {
		this.values = values;
	}
}
