/*
 * Stand-in for the printer platform's API: the service that sets up the device's ID card reader.
 */
package net.xoaframework.idreader;

public interface IdReaderManager {

	void setUseDefaultHIDCardReader(boolean use);

	void setUseRawKeyCodes(boolean use);
}
