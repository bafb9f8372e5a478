/*
 * Stand-in for the printer platform's API: the size of a sheet of paper.
 */
package net.xoaframework.mfptypes;

import net.xoaframework.types.UniversalDimensions;
import net.xoaframework.types.support.StructuredDataType;

public class PaperSize extends StructuredDataType {

	public final UniversalDimensions dimensions;

	public PaperSize(UniversalDimensions dimensions) {
		this.dimensions = dimensions;
	}
}
