/*
 * Checks that a PrintReleasePortalIcon on a UI_TYPE_2 screen of 1024 by 600 names the Android
 * disabled GIF as its disabled image.
 */
package biz.brarorex.samsung.lui;

import static org.junit.Assert.assertTrue;

import net.xoaframework.ui.local.definition.templatemanager.screenproperty.ScreenProperty;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.UIType;

import org.junit.Test;

public class PrintReleasePortalIconTest {

	@Test
	public void disabledImageOnTallScreenIsADisabledFile() {
		PrintReleasePortalIcon icon = new PrintReleasePortalIcon();
		// The screen is described only by its type and size, with a status bar height of 0.
		icon.setScreenProperty(new ScreenProperty() {
			public UIType getUIType() { return UIType.UI_TYPE_2; }
			public int getScreenWidth() { return 1024; }
			public int getScreenHeight() { return 600; }
			public int getStatusHeight() { return 0; }
		});
		// The image path doubles as the failure message, so a wrong file shows which path was
		// built.
		assertTrue(icon.getDisabledImage(), icon.getDisabledImage().endsWith("print_release_disabled_android.gif"));
	}
}
