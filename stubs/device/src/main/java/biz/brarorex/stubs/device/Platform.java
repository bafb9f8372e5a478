/*
 * Stand-in for the printer (the host platform): the platform services the bundles use, in one
 * object registered under each service's name. The bundle settings are kept in a properties file,
 * the private storage is a folder, authentication keeps its mode and the current provider and
 * login UI by name, the panel's Authentication is what the authority checker answers from, and
 * what the panel is told (events, alerts, icons) is printed and kept for /device.
 */
package biz.brarorex.stubs.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.xoaframework.aa.AaApplicationConfig;
import net.xoaframework.aa.AaAuthenticationProvider;
import net.xoaframework.aa.AaLoginUI;
import net.xoaframework.aa.AaManager;
import net.xoaframework.aa.AaProvider;
import net.xoaframework.app.XOAAppContainer;
import net.xoaframework.app.application.Application;
import net.xoaframework.app.application.EAppKey;
import net.xoaframework.app.application.configuration.AppConfiguration;
import net.xoaframework.ce.jiow.SecurePartitions;
import net.xoaframework.configuration.BundleConfiguration;
import net.xoaframework.configuration.Configuration;
import net.xoaframework.configuration.SystemConfiguration;
import net.xoaframework.dci.events.ObservationInfo;
import net.xoaframework.dci.events.Observer;
import net.xoaframework.dci.jobs.active.Job;
import net.xoaframework.dci.queue.Queue;
import net.xoaframework.dci.queue.QueueJobCreatedEv;
import net.xoaframework.idreader.IdReaderManager;
import net.xoaframework.persistence.PersistenceManager;
import net.xoaframework.quotas.QuotaManager;
import net.xoaframework.ui.local.definition.eventmanager.EventManager;
import net.xoaframework.ui.local.definition.eventmanager.EventProcessor;
import net.xoaframework.ui.local.definition.templatemanager.PortalRegister;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.ScreenProperty;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.UIType;
import net.xoaframework.ui.local.plugin.LUI;
import net.xoaframework.ui.local.settings.LocalUISettings;

import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.AuthenticationManager;
import org.springframework.security.BadCredentialsException;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.providers.ProviderManager;
import org.springframework.security.providers.ProviderNotFoundException;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.util.AntUrlPathMatcher;

public class Platform implements Configuration, PersistenceManager, AaManager, AaManager.AaAuthorityChecker, PortalRegister,
		QuotaManager, EventManager, EventProcessor, Queue, IdReaderManager, ScreenProperty, LocalUISettings, XOAAppContainer,
		AuthenticationManager {

	/** The services this object is registered as. */
	static final String[] SERVICES = { Configuration.class.getName(), PersistenceManager.class.getName(), AaManager.class.getName(),
			PortalRegister.class.getName(), QuotaManager.class.getName(), EventManager.class.getName(), Queue.class.getName(),
			IdReaderManager.class.getName(), ScreenProperty.class.getName(), LocalUISettings.class.getName(),
			XOAAppContainer.class.getName(), AuthenticationManager.class.getName() };

	static final String LOCAL_DOMAIN = "LOCAL";

	private final Properties _settings;
	private final File _storage;
	private final BundleContext _context;
	private final AntUrlPathMatcher _urlMatcher = new AntUrlPathMatcher();

	private volatile AaMode _mode;
	private volatile String _providerName, _loginUiName, _quotaProviderName;
	private volatile boolean _printAuthentication = true, _hidCardReader, _rawKeyCodes;
	private final Map<String, Boolean> _applicationSecurity = Collections.synchronizedMap(new TreeMap<String, Boolean>());
	private volatile Authentication _panelAuthentication;
	private final List<String> _panelShown = new CopyOnWriteArrayList<String>();
	private final Map<String, String> _icons = Collections.synchronizedMap(new TreeMap<String, String>());
	private final Map<String, Object> _scanToEmail = Collections.synchronizedMap(new TreeMap<String, Object>());
	private final List<Observer> _queueObservers = new CopyOnWriteArrayList<Observer>();

	public Platform(Properties settings, File storage, BundleContext context) {
		_settings = settings;
		_storage = storage;
		_context = context;
		_mode = AaMode.valueOf(setting("aa.mode"));
	}

	String setting(String key) {
		return _settings.getProperty(key, "").trim();
	}

	/** The registered services of the type. */
	<T> List<T> services(Class<T> type) {
		List<T> services = new ArrayList<T>();
		try {
			for (ServiceReference<T> reference : _context.getServiceReferences(type, null)) {
				services.add(_context.getService(reference));
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		return services;
	}

	/** The registered service of the type with the name, or null. */
	<T> T named(Class<T> type, String name, Function<T, String> nameOf) {
		for (T service : services(type)) {
			if (nameOf.apply(service).equals(name)) {
				return service;
			}
		}
		return null;
	}

	AaProvider currentProvider() {
		return named(AaProvider.class, _providerName, AaProvider::getName);
	}

	AaLoginUI currentLoginUI() {
		return named(AaLoginUI.class, _loginUiName, AaLoginUI::getName);
	}

	/** The registered AaApplicationConfig of that kind of UI (the panel's or the remote pages'). */
	AaApplicationConfig applicationConfig(AaUI ui) {
		for (AaApplicationConfig config : services(AaApplicationConfig.class)) {
			if (config.getLoginPageType() == ui) {
				return config;
			}
		}
		return null;
	}

	Authentication getPanelAuthentication() {
		return _panelAuthentication;
	}

	void setPanelAuthentication(Authentication authentication) {
		_panelAuthentication = authentication;
	}

	/** Shows a line on the panel: printed, and kept for /device. */
	void show(String line) {
		System.out.println("[panel] " + line);
		_panelShown.add(line);
	}

	/** The panel's user: name and authorities. */
	JSONObject panelUser() {
		Authentication authentication = _panelAuthentication;
		JSONObject user = new JSONObject().put("user", authentication == null ? JSONObject.NULL : authentication.getName());
		if (authentication != null) {
			for (GrantedAuthority authority : authentication.getAuthorities()) {
				user.append("authorities", authority.getAuthority());
			}
		}
		return user;
	}

	/** What the device shows: the panel's user, what the panel was told, the portal and the settings made. */
	JSONObject state() {
		JSONObject state = panelUser().put("shown", _panelShown).put("icons", _icons).put("scanToEmail", _scanToEmail)
				.put("authenticationMode", _mode).put("printAuthentication", _printAuthentication)
				.put("applicationSecurity", _applicationSecurity).put("aaProvider", _providerName).put("loginUI", _loginUiName)
				.put("quotaContextProvider", _quotaProviderName).put("hidCardReader", _hidCardReader).put("rawKeyCodes", _rawKeyCodes);
		for (LUI lui : services(LUI.class)) {
			state.append("portal", new JSONObject().put("name", lui.getName()).put("url", lui.getUrl()).put("status", lui.getStatus())
					.put("image", lui.getNormalImage()));
		}
		return state;
	}

	// ===== Configuration: the bundle settings, the device's settings.* overridden by the saved file

	private File settingsFile() {
		return new File(_storage, "settings.properties");
	}

	private synchronized Map<String, String> bundleSettings() {
		Map<String, String> settings = new HashMap<String, String>();
		for (String key : _settings.stringPropertyNames()) {
			if (key.startsWith("settings.")) {
				settings.put(key, _settings.getProperty(key));
			}
		}
		for (Map.Entry<Object, Object> saved : savedSettings().entrySet()) {
			settings.put((String) saved.getKey(), (String) saved.getValue());
		}
		return settings;
	}

	private Properties savedSettings() {
		Properties saved = new Properties();
		if (settingsFile().exists()) {
			try (InputStream in = new FileInputStream(settingsFile())) {
				saved.load(in);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return saved;
	}

	/** Saves the settings and tells the bundle through EventAdmin that its configuration changed. */
	private synchronized void saveBundleSettings(Map<String, String> settings) {
		Properties saved = savedSettings();
		saved.putAll(settings);
		try (OutputStream out = new FileOutputStream(settingsFile())) {
			saved.store(out, "Stand-in for the printer: the bundle settings the application saved");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("bundleID", _context.getBundle().getSymbolicName());
		services(EventAdmin.class).get(0).postEvent(new Event("system/configuration/NotificationEvent/BundleConfigurationChangedEv", properties));
	}

	@Override
	public BundleConfiguration getBundleConfiguration() {
		return new BundleConfiguration() {
			@Override
			public Map<String, String> getAll() {
				return bundleSettings();
			}

			@Override
			public void putAll(Map<String, String> settings) {
				saveBundleSettings(settings);
			}
		};
	}

	@Override
	public SystemConfiguration getSystemConfiguration() {
		return () -> {
			Map<String, String> system = new HashMap<String, String>();
			for (String key : _settings.stringPropertyNames()) {
				if (key.startsWith("system.")) {
					system.put(key, _settings.getProperty(key));
				}
			}
			return system;
		};
	}

	// ===== PersistenceManager

	@Override
	public URL getPrivateStorage(SecurePartitions partition) {
		File folder = new File(_storage, "private");
		folder.mkdirs();
		try {
			return folder.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	// ===== AaManager

	@Override
	public AaMode getAuthenticationMode() {
		return _mode;
	}

	@Override
	public void setAuthenticationMode(AaMode mode) {
		_mode = mode;
	}

	@Override
	public void setCurrentAaLoginUiForLUI(String loginUiName) {
		_loginUiName = loginUiName;
	}

	@Override
	public void setCurrentAaProvider(String providerName) {
		_providerName = providerName;
	}

	@Override
	public void setPrintAuthentication(boolean enabled) {
		_printAuthentication = enabled;
	}

	@Override
	public void setApplicationSecurity(String applicationName, boolean enabled) {
		_applicationSecurity.put(applicationName, enabled);
	}

	/** The device's own admin account from its settings, in the LOCAL domain. */
	private final AaAuthenticationProvider _localProvider = new AaAuthenticationProvider() {
		@Override
		public String[] getDomains() {
			return new String[] { LOCAL_DOMAIN };
		}

		@Override
		public boolean supports(@SuppressWarnings("rawtypes") Class authentication) {
			return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
		}

		@Override
		public Authentication authenticate(Authentication authentication) throws AuthenticationException {
			if (!(LOCAL_DOMAIN + "\\" + setting("admin.username")).equals(authentication.getPrincipal())
					|| !setting("admin.password").equals(authentication.getCredentials())) {
				throw new BadCredentialsException("Wrong user name or password");
			}
			return new UsernamePasswordAuthenticationToken(authentication.getPrincipal(), "",
					new GrantedAuthority[] { new GrantedAuthorityImpl("AUTHORITY_ADMIN_SETTING") });
		}
	};

	@Override
	public AaAuthenticationProvider getLocalAaAuthenticationProvider() {
		return _localProvider;
	}

	@Override
	public AaAuthorityChecker getAuthorityChecker() {
		return this;
	}

	// ===== AaAuthorityChecker: the registered applications' URL maps and the panel's Authentication

	@Override
	public boolean isSecuredUrl(String url) {
		for (AaApplicationConfig config : services(AaApplicationConfig.class)) {
			for (String pattern : config.getUrls()) {
				if (_urlMatcher.pathMatchesUrl(pattern, url)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getRequiredAuthority(String url) {
		for (AaApplicationConfig config : services(AaApplicationConfig.class)) {
			for (Map.Entry<String, String> entry : config.getUrlToAuthority().entrySet()) {
				if (_urlMatcher.pathMatchesUrl(entry.getKey(), url)) {
					return entry.getValue();
				}
			}
		}
		return null;
	}

	@Override
	public boolean checkAuthority(String authority) {
		Authentication authentication = _panelAuthentication;
		if (authentication != null) {
			for (GrantedAuthority granted : authentication.getAuthorities()) {
				if (authority.equals(granted.getAuthority())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Authentication getAuthentication() {
		return _panelAuthentication;
	}

	// ===== AuthenticationManager: Spring Security's ProviderManager over the current AaProvider's
	// providers for the principal's domain ("DOMAIN\\name")

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		String principal = String.valueOf(authentication.getPrincipal());
		String domain = principal.contains("\\") ? principal.substring(0, principal.indexOf('\\')) : "";
		List<AaAuthenticationProvider> providers = new ArrayList<AaAuthenticationProvider>();
		for (AaAuthenticationProvider provider : currentProvider().getAuthenticationProviders()) {
			if (Arrays.asList(provider.getDomains()).contains(domain)) {
				providers.add(provider);
			}
		}
		if (providers.isEmpty()) {
			throw new ProviderNotFoundException("No authentication provider for domain " + domain);
		}
		ProviderManager manager = new ProviderManager();
		manager.setProviders(providers);
		return manager.authenticate(authentication);
	}

	// ===== PortalRegister, QuotaManager

	@Override
	public String getHome() {
		return "/portal/home.xoa";
	}

	@Override
	public void setCurrentQuotaContextProvider(String providerName) {
		_quotaProviderName = providerName;
	}

	// ===== EventManager and its EventProcessor: events and alerts to the panel

	@Override
	public EventProcessor getEventProcessor() {
		return this;
	}

	@Override
	public boolean processEvent(String listener, String event, String data) {
		show("event " + event + (data.isEmpty() ? "" : " " + data) + " to " + listener);
		if ("logout".equals(event)) {
			_panelAuthentication = null;
		}
		return true;
	}

	@Override
	public void openAlert(String message, String title, int left, int top, int width, int height, boolean modal) {
		show("alert " + title + ": " + message);
	}

	// ===== Queue: the observers of the job queue

	@Override
	public void observe(ObservationInfo client) {
		_queueObservers.add(client.client);
	}

	@Override
	public void stopObserving(Observer client) {
		_queueObservers.remove(client);
	}

	@Override
	public void sendDiagnosticEvent(Observer client, String clientData) {
		// the queue has no diagnostics to send
	}

	/** Tells the queue's observers of a job created on it. */
	void jobCreated(Job job) {
		for (Observer observer : _queueObservers) {
			observer.eventOccurred(this, new QueueJobCreatedEv(this, job));
		}
	}

	// ===== IdReaderManager, ScreenProperty

	@Override
	public void setUseDefaultHIDCardReader(boolean use) {
		_hidCardReader = use;
	}

	@Override
	public void setUseRawKeyCodes(boolean use) {
		_rawKeyCodes = use;
	}

	@Override
	public UIType getUIType() {
		return UIType.valueOf(setting("screen.uiType"));
	}

	@Override
	public int getScreenWidth() {
		return Integer.parseInt(setting("screen.width"));
	}

	@Override
	public int getScreenHeight() {
		return Integer.parseInt(setting("screen.height"));
	}

	@Override
	public int getStatusHeight() {
		return Integer.parseInt(setting("screen.statusHeight"));
	}

	// ===== LocalUISettings: the panel's icons by URL

	@Override
	public void setIcon(File smallImage, File largeImage, String name, String url) {
		_icons.put(url, name + " (" + smallImage + ", " + largeImage + ")");
		show("icon " + name + " for " + url);
	}

	@Override
	public void clearIcon(String url) {
		_icons.remove(url);
		show("icon cleared for " + url);
	}

	Map<String, String> getIcons() {
		return _icons;
	}

	// ===== XOAAppContainer: one scan-to-email application

	private final AppConfiguration _scanToEmailConfiguration = new AppConfiguration() {
		@Override
		public Descriptor getDescriptor() {
			return new Descriptor("ScanToEmailAddress");
		}

		@Override
		public void put(String key, Object value) {
			_scanToEmail.put(key, value == null ? JSONObject.NULL : value);
		}
	};

	@Override
	public List<Application> getAllApplications() {
		return Collections.<Application> singletonList(new Application() {
			@Override
			public String getMetaInfo(EAppKey key) {
				return "Scan to Email";
			}

			@Override
			public List<AppConfiguration> getConfigurations() {
				return Collections.singletonList(_scanToEmailConfiguration);
			}
		});
	}
}
