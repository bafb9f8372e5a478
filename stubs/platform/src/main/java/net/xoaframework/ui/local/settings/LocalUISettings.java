/*
 * Stand-in for the printer platform's API: the panel's settings, among them the icon and name an
 * application shows for a URL.
 */
package net.xoaframework.ui.local.settings;

import java.io.File;

public interface LocalUISettings {

	void setIcon(File smallImage, File largeImage, String name, String url);

	void clearIcon(String url);
}
