/*
 * Stand-in for the printer platform's API: the characteristics of a medium.
 */
package net.xoaframework.mfptypes.media;

import net.xoaframework.mfptypes.PaperSize;
import net.xoaframework.types.support.ValueTag;

public class MediaBaseCharacteristic {

	public static final ValueTag<MediaBaseCharacteristic, PaperSize> MEDIA_SIZE_CHAR =
		new ValueTag<MediaBaseCharacteristic, PaperSize>("MEDIA_SIZE_CHAR");
}
