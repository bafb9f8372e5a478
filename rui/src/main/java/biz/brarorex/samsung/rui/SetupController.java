/*
 * Handles the two admin pages. setup.sws builds the model map for the "setup" view, either loading
 * the stored settings or validating and saving the submitted form fields. downloadLog.sws streams
 * the service's log to the browser as a file attachment. Each request looks up ConfigService
 * through an OsgiResource held in a Resources, and releases it in a finally block. The handlers
 * use _bundleContext, so Spring OSGi must inject it before any request arrives.
 */
package biz.brarorex.samsung.rui;

import biz.brarorex.samsung.service.ConfigService;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;
import biz.brarorex.samsung.util.SettingsWrapper;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SetupController implements BundleContextAware {
	private static final Logger logger = Logger.getLogger(SetupController.class);
	
	private BundleContext _bundleContext;
	
	@RequestMapping("/setup.sws")
	public ModelAndView setup(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		// All work runs inside the anonymous map's initializer, so each put fills the model map.
		// An exception from the service lookup escapes the handler.
		return new ModelAndView("setup", "settings", new HashMap<String, String>() {
			{
				Resources resources = new Resources();
				try {
					ConfigService configService = resources.add(new OsgiResource<ConfigService>(_bundleContext, ConfigService.class));

					SettingsWrapper settings = new SettingsWrapper(configService);

					// The presence of f_deviceName alone chooses between save and display. A
					// request without it only shows the stored values.
					if (request.getParameter("f_deviceName") != null) { //save
						logger.debug("Handling settings save");
						try {
							String deviceName = request.getParameter("f_deviceName");
							String serverHostname = request.getParameter("f_serverHostname");
							String localeOverride = request.getParameter("f_localeOverride");
							String serverPort = request.getParameter("f_serverPort");
							String serverPortHttp = request.getParameter("f_serverPortHttp");
							String debugMode = request.getParameter("f_debugMode");
							String syslogServer = request.getParameter("f_syslogServer");
							
							// The submitted values go into the model before validation, so a
							// rejected form is shown again with what the user typed.
							put("deviceName", deviceName);
							put("serverHostname", serverHostname);
							put("localeOverride", localeOverride);
							put("serverPort", serverPort);
							put("serverPortHttp", serverPortHttp);
							put("debugMode", debugMode);
							put("syslogServer", syslogServer);
							
							// Fields are checked in order. The first invalid one throws, which
							// skips the later fields and save(). Names must be 1 to 49 characters
							// long.
							if (deviceName != null) {
								if (deviceName.length() > 0 && deviceName.length() < 50) {
									settings.putString("settings.deviceName", deviceName);
								} else {
									throw new Exception("Invalid device name.");
								}
							}
							if (serverHostname != null) {
								if (serverHostname.length() > 0 && serverHostname.length() < 50) {
									settings.putString("settings.serverHostname", serverHostname);
								} else {
									throw new Exception("Invalid server hostname.");
								}
							}
							if (localeOverride != null) {
								// For example, "en_US" has "_" at index 2 and length 5, so
								// language "en" and country "US" pass. "EN_us" fails the case
								// check, and "e1_US" the letter check.
								if (localeOverride.indexOf("_") == 2 && localeOverride.length() == 5) { 
									String language = localeOverride.substring(0,2); //language code
									String country = localeOverride.substring(3);  //country code
									if (StringUtils.isAlpha(language + country) && language.toLowerCase().equals(language) && country.toUpperCase().equals(country)) {
										settings.putString("settings.localeOverride", localeOverride);
									} else {
										throw new Exception("Invalid locale.");
									}
								} else if (localeOverride.length() == 2 && StringUtils.isAlpha(localeOverride)
										&& localeOverride.toLowerCase().equals(localeOverride)) {
											settings.putString("settings.localeOverride", localeOverride);
								} else if (localeOverride.length() == 0) {
									//empty is ok
									settings.putString("settings.localeOverride", localeOverride);
								} else {
									throw new Exception("Invalid locale.");
								}
							}
							if (serverPort != null) {
								try {
									// Ports 1 to 65535 pass, so "0" or "70000" gives "Invalid port
									// number." "0080" is stored as "80".
									int port = Integer.valueOf(serverPort); //check parseable
									if (port < 1 || port > 65535) {
										throw new NumberFormatException(serverPort);
									}
									settings.putString("settings.serverPort",
											String.valueOf(port)); //save clean parsed value
								} catch (NumberFormatException ex) {
									throw new Exception("Invalid port number.");
								}
							}
							if (serverPortHttp != null) {
								try {
									int portHttp = Integer.valueOf(serverPortHttp);
									if (portHttp < 1 || portHttp > 65535) {
										throw new NumberFormatException(serverPortHttp);
									}
									settings.putString("settings.serverPortHttp",
											String.valueOf(portHttp)); //save clean parsed value
								} catch (NumberFormatException ex) {
									throw new Exception("Invalid HTTP port number.");
								}
							}
							logger.debug("Debug mode: " + debugMode);
							// Stored exactly as sent, with no check, including an empty value.
							if (debugMode != null) {
								settings.putString("settings.debugMode", debugMode);
							}
							if (syslogServer != null) {
								// An empty value clears the stored syslog server. Lengths of 1 to
								// 49 are stored, and longer values are rejected.
								if (syslogServer.length() > 0 && syslogServer.length() < 50) {
									settings.putString("settings.syslogServer", syslogServer);
								} else if (syslogServer.length() > 0) {
									throw new Exception("Invalid syslog server.");
								} else {
									settings.putString("settings.syslogServer", "");
								}
							}
							// Reached only when every submitted field passed its check.
							settings.save();
							put("message", "Settings have been applied");

						} catch (Exception ex) {
							// The exception text becomes the message the page shows.
							put("message", ex.getMessage());
						}
					} else {	//display
						put("deviceName", settings.getString("settings.deviceName"));
						put("serverHostname",settings.getString("settings.serverHostname"));
						put("localeOverride", settings.getString("settings.localeOverride"));
						put("serverPort", settings.getString("settings.serverPort"));
						put("serverPortHttp",settings.getString("settings.serverPortHttp"));
						put("debugMode", settings.getString("settings.debugMode"));
						put("syslogServer", settings.getString("settings.syslogServer"));
					}

				} finally {
					// Runs even when validation or the lookup throws, so the service reference is
					// always handed back.
					resources.release();
				}
			}
		});
	}

	@RequestMapping("/downloadLog.sws")
	protected ModelAndView downloadLog(HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.debug("Download log.");
		Resources resources = new Resources();
		final String CHARSET = "UTF-8";
		try {

			// These headers stop the browser and proxies from caching, so each download fetches
			// the current log.
			response.setHeader("Cache-Control", "no-cache");
			response.addHeader("Cache-Control", "no-store");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
			response.setContentType("text/plain;charset=" + CHARSET);
			response.setHeader("Content-Disposition", "attachment; filename=" + "samsung-embedded.log");
			
			ConfigService configService = resources.add(new OsgiResource<ConfigService>(_bundleContext,ConfigService.class));

			// The log is written straight to the response body. Returning null tells Spring that
			// the response is complete and no view should be rendered.
			configService.writeLog(response.getOutputStream());
			
		} catch (Throwable ex) {
			// Failures are logged and not rethrown, so the request ends without an error page.
			logger.error(ex, ex);
			response.getOutputStream().flush();
		} finally {
			resources.release();
		}

		return null;
	}

	@Override
	public synchronized void setBundleContext(BundleContext bundleContext) {
		_bundleContext = bundleContext;
	}
}
