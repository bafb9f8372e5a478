/*
 * Stand-in for the printer (the host platform): its remote pages. A Spring DispatcherServlet over
 * the remote setup bundle's context, served under that bundle's context path; the "setup" view
 * writes its "settings" model as JSON (the device has no page templates). A URL that a registered
 * AaApplicationConfig secures needs its authority, given by the device's local authentication
 * provider to the user of an HTTP basic login.
 */
package biz.brarorex.stubs.device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.xoaframework.aa.AaAuthenticationProvider;
import net.xoaframework.aa.AaManager;

import org.json.JSONObject;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.View;

@SuppressWarnings("serial")
public class SetupServlet extends DispatcherServlet {

	private static final View SETTINGS_AS_JSON = new View() {
		@Override
		public String getContentType() {
			return "application/json;charset=UTF-8";
		}

		@Override
		public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType(getContentType());
			response.getWriter().print(new JSONObject((Map<?, ?>) model.get("settings")));
		}
	};

	private final WebApplicationContext _bundle;
	private final AaManager _aaManager;

	/** The remote pages of the bundle whose context holds the controllers. */
	public SetupServlet(WebApplicationContext bundle, AaManager aaManager) {
		_bundle = bundle;
		_aaManager = aaManager;
	}

	@Override
	protected WebApplicationContext findWebApplicationContext() {
		return _bundle;
	}

	@Override
	protected View resolveViewName(String viewName, Map<String, Object> model, Locale locale, HttpServletRequest request) throws Exception {
		return "setup".equals(viewName) ? SETTINGS_AS_JSON : super.resolveViewName(viewName, model, locale, request);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String url = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		String authority = _aaManager.getAuthorityChecker().getRequiredAuthority(url);
		if (authority != null) {
			Authentication user = basicLogin(request.getHeader("Authorization"));
			if (user == null) {
				response.setHeader("WWW-Authenticate", "Basic realm=\"" + _aaManager.getLocalAaAuthenticationProvider().getDomains()[0] + "\"");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			boolean granted = false;
			for (GrantedAuthority given : user.getAuthorities()) {
				granted |= authority.equals(given.getAuthority());
			}
			if (!granted) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		}
		super.service(request, response);
	}

	/** The user of an HTTP basic login, authenticated in the local domain, or null. */
	private Authentication basicLogin(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] login = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		AaAuthenticationProvider local = _aaManager.getLocalAaAuthenticationProvider();
		String name = login[0].contains("\\") ? login[0] : local.getDomains()[0] + "\\" + login[0];
		try {
			return local.authenticate(new UsernamePasswordAuthenticationToken(name, login.length > 1 ? login[1] : ""));
		} catch (AuthenticationException e) {
			return null;
		}
	}
}
