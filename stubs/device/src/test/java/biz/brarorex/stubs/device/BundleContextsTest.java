/*
 * Both bundles' Spring DM contexts, loaded on Felix with the printer stand-in's platform services
 * the way the device loads them.
 */
package biz.brarorex.stubs.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.brarorex.samsung.lui.login.AuthenticationProcessingFilter;

import java.nio.file.Files;

import net.xoaframework.aa.AaApplicationConfig;
import net.xoaframework.aa.AaLoginUI;
import net.xoaframework.aa.AaManager.AaUI;
import net.xoaframework.ui.local.plugin.LUI;

import org.junit.Test;

public class BundleContextsTest {

	@Test
	public void servicesPublishedAndReleaseIconSetUntilTheBundleStops() throws Exception {
		Device device = new Device(DeviceTest.settings(), Files.createTempDirectory("device").toFile());
		Platform platform;
		try {
			device.startPlatform();
			device.loadBundles();
			platform = device.getPlatform();
			AaLoginUI loginUI = platform.named(AaLoginUI.class, "PaperCut", AaLoginUI::getName);
			assertTrue(loginUI.getAuthenticationProcessingFilter() instanceof AuthenticationProcessingFilter);
			assertEquals("/papercut", platform.applicationConfig(AaUI.LUI).getContextPath());
			assertEquals("/papercut_config", platform.applicationConfig(AaUI.RUI).getContextPath());
			assertEquals(2, platform.services(AaApplicationConfig.class).size());
			assertEquals("/papercut/printReleaseApp.xoa", platform.services(LUI.class).get(0).getUrl());
			assertTrue(platform.getIcons().containsKey("/papercut/printReleaseApp.xoa"));
		} finally {
			device.stop();
		}
		assertTrue(platform.getIcons().isEmpty());
	}
}
