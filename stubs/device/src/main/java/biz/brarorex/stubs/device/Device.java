/*
 * Stand-in for the printer (the host platform): the program. It starts an embedded Felix with the
 * Felix EventAdmin bundle, registers the platform services (Platform) on the system bundle's
 * context, on which the project runs, loads each bundle's Spring DM XML into a Spring context,
 * calls the application's Activator.start and serves, on 127.0.0.1, the panel (Panel) with the
 * application bundle's web content, and the remote setup bundle as its own web context with its
 * JSPs. On shutdown (Ctrl-C) the application is stopped, the framework's bundles stopped (bundle
 * listeners hear it), the contexts closed and the framework stopped.
 * Usage: Device [settings file], by default device.properties.
 */
package biz.brarorex.stubs.device;

import biz.brarorex.samsung.Activator;
import biz.brarorex.samsung.lui.login.CustomFooter;
import biz.brarorex.samsung.rui.SetupController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.xoaframework.aa.AaManager.AaUI;

import org.apache.felix.framework.FrameworkFactory;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.osgi.context.support.BundleContextAwareProcessor;
import org.springframework.osgi.web.context.support.OsgiBundleXmlWebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

public class Device {

	private final Properties _settings;
	private final File _storage;
	private Framework _felix;
	private BundleContext _context;
	private Platform _platform;
	private GenericWebApplicationContext _application, _setup;
	private Activator _activator;
	private Server _jetty;

	/** The device with its settings (device.properties) and its storage folder. */
	public Device(Properties settings, File storage) {
		_settings = settings;
		_storage = storage;
	}

	public Platform getPlatform() {
		return _platform;
	}

	public void start() throws Exception {
		startPlatform();
		loadBundles();
		startApplication();
		startPanel();
	}

	/** Felix with EventAdmin, and the platform services on the system bundle's context. */
	void startPlatform() throws Exception {
		_storage.mkdirs();
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(_storage, "felix").getPath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// the event API comes from the class path (the EventAdmin jar), shared with the bundle
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4.0");
		_felix = new FrameworkFactory().newFramework(config);
		_felix.start();
		_context = applicationContext(_felix.getBundleContext());
		_context.installBundle(org.apache.felix.eventadmin.impl.Activator.class.getProtectionDomain().getCodeSource().getLocation().toString())
				.start();
		_platform = new Platform(_settings, _storage, _context);
		_context.registerService(Platform.SERVICES, _platform, null);
	}

	/**
	 * The system bundle's context as the bundles get it: its bundle finds resources named with a
	 * leading "/", as any bundle does (the system bundle hands names to its class loader as they are).
	 */
	private static BundleContext applicationContext(BundleContext system) {
		ClassLoader loader = Device.class.getClassLoader();
		Bundle bundle = (Bundle) Proxy.newProxyInstance(loader, new Class<?>[] { Bundle.class }, (proxy, method, args) -> {
			if (method.getName().equals("getResource")) {
				args = new Object[] { ((String) args[0]).replaceFirst("^/", "") };
			}
			return invoke(method, system.getBundle(), args);
		});
		return (BundleContext) Proxy.newProxyInstance(loader, new Class<?>[] { BundleContext.class }, (proxy, method, args) ->
				method.getName().equals("getBundle") && args == null ? bundle : invoke(method, system, args));
	}

	private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** The Spring DM contexts of the application (001) and the remote setup pages (002). */
	void loadBundles() {
		_application = loadBundle(Activator.class);
		_setup = loadBundle(SetupController.class);
	}

	/** Reads META-INF/spring/*.xml of the bundle that holds the class, the BundleContext handed to BundleContextAware beans. */
	private GenericWebApplicationContext loadBundle(Class<?> bundleClass) {
		GenericWebApplicationContext context = new GenericWebApplicationContext();
		context.getBeanFactory().addBeanPostProcessor(new BundleContextAwareProcessor(_context));
		new XmlBeanDefinitionReader(context).loadBeanDefinitions(bundleRoot(bundleClass) + "META-INF/spring/*.xml");
		context.refresh();
		return context;
	}

	/** The URL of the root of the bundle (jar or folder) that holds the class, ending with "/". */
	private static String bundleRoot(Class<?> bundleClass) {
		String root = bundleClass.getProtectionDomain().getCodeSource().getLocation().toString();
		return root.endsWith(".jar") ? "jar:" + root + "!/" : root;
	}

	void startApplication() throws Exception {
		_activator = new Activator();
		_activator.start(_context);
	}

	/** Jetty on 127.0.0.1: the panel under the application's context path, its footer and web content, /device, and the setup pages. */
	void startPanel() throws Exception {
		String panel = _platform.applicationConfig(AaUI.LUI).getContextPath();
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setAttribute(OsgiBundleXmlWebApplicationContext.BUNDLE_CONTEXT_ATTRIBUTE, _context);
		handler.addServlet(new ServletHolder(new Panel(_platform, _application, panel)), "/*");
		handler.addServlet(CustomFooter.class, panel + "/footer");
		ServletHolder webContent = handler.addServlet(DefaultServlet.class, panel + "/WebContent/*");
		webContent.setInitParameter("resourceBase", bundleRoot(Activator.class) + "WebContent/");
		webContent.setInitParameter("pathInfoOnly", "true");
		ServletHolder actions = new ServletHolder(new Actions(_platform, _platform::jobCreated));
		handler.addServlet(actions, "/device/swipe");
		handler.addServlet(actions, "/device/job");
		_jetty = new Server();
		ServerConnector connector = new ServerConnector(_jetty);
		connector.setHost("127.0.0.1");
		connector.setPort(Integer.parseInt(_platform.setting("panel.port")));
		_jetty.addConnector(connector);
		_jetty.setHandler(new ContextHandlerCollection(handler, setupPages()));
		_jetty.start();
		System.out.println("Printer stand-in: panel on http://127.0.0.1:" + connector.getLocalPort() + panel + "/, device state on /device");
	}

	/** The remote setup bundle as its own web context under its context path, the bundle's root its resource base, with JSP. */
	private ServletContextHandler setupPages() {
		ServletContextHandler setup = new ServletContextHandler(ServletContextHandler.SESSIONS);
		setup.setContextPath(_platform.applicationConfig(AaUI.RUI).getContextPath());
		setup.setResourceBase(bundleRoot(SetupController.class));
		setup.setProtectedTargets(new String[] { "/WEB-INF", "/META-INF" });
		File jspFolder = new File(_storage, "jsp");
		jspFolder.mkdirs();
		setup.setAttribute("javax.servlet.context.tempdir", jspFolder);
		setup.setClassLoader(Device.class.getClassLoader());
		setup.addBean(new ServletContextHandler.Initializer(setup, new JettyJasperInitializer()), true);
		setup.addServlet(new ServletHolder("jsp", JettyJspServlet.class), "*.jsp");
		setup.addServlet(new ServletHolder(new SetupServlet(_setup, _platform)), "/");
		return setup;
	}

	public void stop() throws Exception {
		if (_jetty != null) {
			_jetty.stop();
		}
		if (_activator != null) {
			_activator.stop(_context);
		}
		// the host stops its bundles before the framework; bundle listeners hear them stop
		CountDownLatch stopped = new CountDownLatch(1);
		_context.addBundleListener(event -> {
			if (event.getType() == BundleEvent.STOPPED) {
				stopped.countDown();
			}
		});
		for (Bundle bundle : _context.getBundles()) {
			if (bundle.getBundleId() != 0) {
				bundle.stop();
			}
		}
		stopped.await(5, TimeUnit.SECONDS);
		if (_setup != null) {
			_setup.close();
		}
		if (_application != null) {
			_application.close();
		}
		_felix.stop();
		_felix.waitForStop(10000);
	}

	public static void main(String[] args) throws Exception {
		File file = new File(args.length > 0 ? args[0] : "device.properties").getAbsoluteFile();
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			settings.load(in);
		}
		final Device device = new Device(settings, new File(file.getParentFile(), settings.getProperty("storage").trim()));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				device.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		device.start();
		device._jetty.join();
	}
}
