/*
 * Stand-in for the printer platform's API: the attributes of a compose joblet.
 */
package net.xoaframework.ext.composer;

import net.xoaframework.types.support.ValueTag;

public class CommonComposerAttribute {

	public static final ValueTag<CommonComposerAttribute, Integer> TOTAL_IMAGES_CONSUMED_ATTR =
		new ValueTag<CommonComposerAttribute, Integer>("TOTAL_IMAGES_CONSUMED_ATTR");
}
