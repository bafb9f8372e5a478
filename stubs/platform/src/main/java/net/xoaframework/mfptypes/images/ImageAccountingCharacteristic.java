/*
 * Stand-in for the printer platform's API: the characteristics of an image that
 * accounting may use.
 */
package net.xoaframework.mfptypes.images;

import net.xoaframework.mfptypes.SimplePlex;
import net.xoaframework.types.support.ValueTag;

public class ImageAccountingCharacteristic {

	public static final ValueTag<ImageAccountingCharacteristic, Boolean> IMAGE_COLOR_USED_CHAR =
		new ValueTag<ImageAccountingCharacteristic, Boolean>("IMAGE_COLOR_USED_CHAR");
	public static final ValueTag<ImageAccountingCharacteristic, SimplePlex> IMAGE_PLEX_USED_CHAR =
		new ValueTag<ImageAccountingCharacteristic, SimplePlex>("IMAGE_PLEX_USED_CHAR");
}
