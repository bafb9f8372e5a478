/*
 * Stand-in for the printer platform's API: the station a fax is sent to.
 */
package net.xoaframework.dci.fax.faxmodem;

import net.xoaframework.types.support.StructuredDataType;

public class FaxRemoteStationDescription extends StructuredDataType {

	public final String number;

	public FaxRemoteStationDescription(String number) {
		this.number = number;
	}
}
