/*
 * Stand-in for the printer platform's API: the width and height of a sheet.
 */
package net.xoaframework.types;

import net.xoaframework.types.support.StructuredDataType;

public class UniversalDimensions extends StructuredDataType {

	public final UniversalSizeValue w;
	public final UniversalSizeValue h;

	public UniversalDimensions(UniversalSizeValue w, UniversalSizeValue h) {
		this.w = w;
		this.h = h;
	}
}
