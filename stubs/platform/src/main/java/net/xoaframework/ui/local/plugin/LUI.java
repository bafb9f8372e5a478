/*
 * Stand-in for the printer platform's API: an application icon on the panel's portal, registered
 * as a service.
 */
package net.xoaframework.ui.local.plugin;

import java.net.URL;

public interface LUI {

	String getName();

	String getVersion();

	String getUrl();

	LUIStatusType getStatus();

	String getNormalImage();

	String getPressedImage();

	String getDisabledImage();

	URL getSmallImage();

	URL getLargeImage();
}
