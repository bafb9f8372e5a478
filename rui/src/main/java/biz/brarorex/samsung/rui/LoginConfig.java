/*
 * Registers the two PaperCut admin pages under /papercut_config with the XOA access framework, so
 * that requests to them require the "AUTHORITY_ADMIN_SETTING" authority through the remote UI
 * login. The framework reads the URL list and the URL-to-authority map. The bundle is captured
 * when Spring OSGi injects the BundleContext, so getBundle returns null until that has happened.
 */
package biz.brarorex.samsung.rui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.xoaframework.aa.AaApplicationConfig;
import net.xoaframework.aa.AaAuthority;
import net.xoaframework.aa.AaManager;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;

public class LoginConfig implements AaApplicationConfig, BundleContextAware {
	/**
	 * Must list the same paths as the keys of _urlToAuthority, so that every protected page has an
	 * authority.
	 */
	private List<String> _urls = new ArrayList<String>() {
		{
			add("/papercut_config/setup.sws");
			add("/papercut_config/downloadLog.sws");
		}
	};

	private Map<String, String> _urlToAuthority = new HashMap<String, String>() {
		{
			put("/papercut_config/setup.sws", "AUTHORITY_ADMIN_SETTING");
			put("/papercut_config/downloadLog.sws", "AUTHORITY_ADMIN_SETTING");
		}
	};

	/**
	 * Left empty, so no method-level authorities are declared. The live map is returned as is.
	 */
	private Map<String, String> _methodToAuthority = new HashMap<String, String>();
	private Bundle _bundle;
     
	
	@Override
	public String getApplicationName() {
		return "MachineSetup";
	}

	@Override
	public String getName() {
		return "MachineSetup (PaperCut)";
	}

	@Override
	public List<String> getUrls() {
		return _urls;
	}

	@Override
	public String getContextPath() {
		return "/papercut_config";
	}

	@Override
	public Bundle getBundle() {
		return _bundle;
	}

	@Override
	public void setBundleContext(BundleContext bc) {
		_bundle = bc.getBundle();
	}

	@Override
	public AaManager.AaUI getLoginPageType() {
		return AaManager.AaUI.RUI;
	}

	@Override
	public AaAuthority[] getAddedAaAuthority() {
		// Returns null rather than an array, so no extra authorities are added.
		return null;
	}

	@Override
	public Map<String, String> getMethodToAuthority() {
		return _methodToAuthority;
	}

	@Override
	public Map<String, String> getUrlToAuthority() {
		return _urlToAuthority;
	}

}
