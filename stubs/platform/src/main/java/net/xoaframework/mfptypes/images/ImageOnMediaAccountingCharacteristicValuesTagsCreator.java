/*
 * Stand-in for the printer platform's API: collects the
 * characteristics wanted of images on media, those of the media included.
 */
package net.xoaframework.mfptypes.images;

public class ImageOnMediaAccountingCharacteristicValuesTagsCreator extends ImageAccountingCharacteristicValuesTagsCreator {
}
