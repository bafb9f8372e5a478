/*
 * Keeps the application settings as a map of strings. The map starts from built-in defaults, which
 * are then overwritten either by the device's OSGi bundle configuration or by a ConfigService.
 * Typed getters and setters convert values to and from strings. Only an instance built from a
 * ConfigService can save.
 */
package biz.brarorex.samsung.util;

import biz.brarorex.samsung.service.ConfigService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.xoaframework.configuration.BundleConfiguration;
import net.xoaframework.configuration.Configuration;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;

public class SettingsWrapper {
	private static final Logger logger = Logger.getLogger(SettingsWrapper.class);

	private final ConfigService _configService;
	
	/**
	 * These defaults stay in place for any key that the loaded configuration does not supply. Both
	 * server ports have defaults.
	 */
	private final Map<String, String> _settings = new HashMap<String, String>() {
		{
			put("settings.deviceName",""); // device name
			put("settings.serverHostname",""); // papercut server name
			put("settings.localeOverride",""); // language override
			put("settings.serverPort","9193");
			put("settings.serverPortHttp","9191");
			put("settings.debugMode","false");
			put("settings.syslogServer","");
		}
	};

	public SettingsWrapper(BundleContext bundleContext) throws InterruptedException {

		// With no config service, save never writes anything for instances made this way.
		_configService = null;

        Resources resources = new Resources();
        
        try {

			// Waits, possibly without limit, for the Configuration service to be registered.
			Configuration configuration = resources.add(new OsgiMustHaveResource<Configuration>(bundleContext, Configuration.class));

			BundleConfiguration bundleConfig = configuration.getBundleConfiguration();

			Map<String, String> allConf = bundleConfig.getAll();

			if (allConf == null) {
				logger.warn("Device configuration info is null.  Ignoring.");
			} else {
				// Loaded values replace defaults that have the same key; keys not among the
				// defaults are added.
				_settings.putAll(allConf);
			}
        
        } catch (InterruptedException ex) {
        	// Interruption is passed on. Any other failure is only logged and leaves the defaults
        	// in use.
        	throw ex;
        } catch (Exception ex) {
	    	logger.error(new StringBuilder("Error getting system configuration: ").append(ex).toString(),ex);
        } finally {
            // This releases the Configuration service in every case; the settings copied into the
            // map stay available.
            resources.release();
        }
		
	}

	public SettingsWrapper(ConfigService configService) throws InterruptedException {
		_configService = configService;
		_settings.putAll(configService.getSettings());
	}
	
	public Map<String, String> getProperties() {
		// This returns the live map rather than a copy, so changes made through it are what save
		// writes.
		return _settings;
	}
	
	public void save() throws IOException {
		if (_configService != null) {
			_configService.saveSettings(_settings);
		}
	}

	public String getString(String key) {
		logger.debug(new StringBuilder().append(key).append("=").append(_settings.get(key)).toString());
		// A missing key gives "" instead of null, and surrounding whitespace is removed.
		return StringUtils.trimToEmpty(_settings.get(key));
	}

	public int getInt(String key) {
		logger.debug(new StringBuilder().append(key).append("=").append(_settings.get(key)).toString());
		try {
			// The value is not trimmed first. "9193" gives 9193, but " 9193", an empty string or a
			// missing key is logged and gives 0.
			return Integer.parseInt(_settings.get(key));
		} catch (Exception ex) {
			logger.error(ex);
			return 0;
		}
	}

	public boolean getBoolean(String key) {
		logger.debug(new StringBuilder().append(key).append("=").append(_settings.get(key)).toString());
		try {
			// Only "true", in any letter case, gives true. A missing key or any other text gives
			// false.
			return Boolean.valueOf(_settings.get(key)).booleanValue();
		} catch (Exception ex) {
			logger.error(ex);
			return false;
		}
	}

	public void putString(String key, String value) {
		_settings.put(key, value);
	}
	
	public void putInt(String key, int value) {
		_settings.put(key, String.valueOf(value));
	}
	
	public void putBoolean(String key, boolean value) {
		_settings.put(key, String.valueOf(value));
	}

}
