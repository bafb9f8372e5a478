/*
 * Stand-in for the printer platform's API: the attributes of a fax send joblet.
 */
package net.xoaframework.dci.fax.faxsending;

import net.xoaframework.dci.fax.faxmodem.FaxRemoteStationDescription;
import net.xoaframework.types.support.ValueTag;

public class FaxSendAttribute {

	public static final ValueTag<FaxSendAttribute, FaxRemoteStationDescription> FAX_SEND_RECIPIENT_ATTR =
		new ValueTag<FaxSendAttribute, FaxRemoteStationDescription>("FAX_SEND_RECIPIENT_ATTR");
}
