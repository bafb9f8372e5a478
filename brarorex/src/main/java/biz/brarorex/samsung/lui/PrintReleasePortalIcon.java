/*
 * Supplies the local UI with a launcher icon that opens the release page. Its title comes from the
 * message bundle, its images are chosen by screen type and height, and its status is checked
 * against the device session on every call. setScreenProperty and setBundleContext must be called
 * before the image and status getters, which read those fields without null checks.
 */
package biz.brarorex.samsung.lui;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import java.net.URL;

import net.xoaframework.ui.local.definition.templatemanager.screenproperty.ScreenProperty;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.UIType;
import net.xoaframework.ui.local.plugin.LUI;
import net.xoaframework.ui.local.plugin.LUIStatusType;

import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;

public class PrintReleasePortalIcon implements LUI, BundleContextAware {

	public static final String URL = "/papercut/printReleaseApp.xoa";
	/**
	 * Static and not final; each image path returned below is this prefix followed by a file name.
	 */
	private static String IMAGE_URL_PREFIX = "/papercut/WebContent/images/";

	private static final Logger logger = Logger.getLogger(PrintReleasePortalIcon.class);
	private ScreenProperty _screenProperty;
	private BundleContext _bundleContext;

	public String getName() {
		return Message.getString("PrintReleaseApp.title");
	}

	public String getVersion() {
		return "1.0.0";
	}

	public String getUrl() {
		return URL;
	}

	public String getDisabledImage() {
		// On UI_TYPE_2, a screen height below 485 (for example 480) selects the _7inch file and
		// anything taller selects the _android file; every other UI type gets the _10inch file.
		if (UIType.UI_TYPE_2 == _screenProperty.getUIType()) {
			return IMAGE_URL_PREFIX + ((_screenProperty.getScreenHeight() < 485) ? "print_release_disabled_7inch.gif" : "print_release_disabled_android.gif");
		} else {
			return IMAGE_URL_PREFIX + "print_release_disabled_10inch.gif";
		}
	}

	public String getNormalImage() {
		if (UIType.UI_TYPE_2 == _screenProperty.getUIType()) {
			return IMAGE_URL_PREFIX + ((_screenProperty.getScreenHeight() < 485) ? "print_release_normal_7inch.gif" : "print_release_normal_android.gif");
		} else {
			return IMAGE_URL_PREFIX + "print_release_normal_10inch.gif";
		}
	}

	public String getPressedImage() {
		if (UIType.UI_TYPE_2 == _screenProperty.getUIType()) {
			return IMAGE_URL_PREFIX + ((_screenProperty.getScreenHeight() < 485) ? "print_release_pressed_7inch.gif" : "print_release_pressed_android.gif");
		} else {
			return IMAGE_URL_PREFIX + "print_release_pressed_10inch.gif";
		}
	}

	public LUIStatusType getStatus() {
		// Resources tracks the looked-up service so that the finally block releases it whatever
		// the outcome.
		Resources resources = new Resources();
		try {
			DeviceSession deviceSession = resources.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
			// The icon is enabled only in release station mode and hidden otherwise; any exception
			// during the lookup or the mode check also hides it, so it is never reported as
			// disabled.
			return deviceSession.isReleaseStation() ? LUIStatusType.ENABLED : LUIStatusType.HIDDEN;
		} catch (Exception ex) {
			logger.warn(ex);
			return LUIStatusType.HIDDEN;
		} finally {
			resources.release();
		}
	}

	public URL getSmallImage() {
		Bundle bundle = _bundleContext.getBundle();
		// Loaded from the bundle's own resources rather than through IMAGE_URL_PREFIX;
		// Bundle.getResource returns null when the bundle has no such entry.
		return bundle.getResource("/WebContent/images/print_release_small.bin");
	}

	public URL getLargeImage() {
		Bundle bundle = _bundleContext.getBundle();
		return bundle.getResource("/WebContent/images/print_release_large.bin");
	}

	public synchronized void setBundleContext(BundleContext bundleContext) {
		_bundleContext = bundleContext;
	}

	public ScreenProperty getScreenProperty() {
		return _screenProperty;
	}

	public void setScreenProperty(ScreenProperty screenProperty) {
		_screenProperty = screenProperty;
	}

}
