/*
 * Stand-in for the printer platform's API: collects the
 * characteristics wanted of stored images.
 */
package net.xoaframework.documentcreation.storing;

import net.xoaframework.mfptypes.images.ImageAccountingCharacteristicValuesTagsCreator;

public class StoredImageAccountingCharacteristicValuesTagsCreator extends ImageAccountingCharacteristicValuesTagsCreator {
}
