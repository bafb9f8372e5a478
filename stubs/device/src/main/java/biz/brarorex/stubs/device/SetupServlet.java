/*
 * Stand-in for the printer (the host platform): its remote pages. A Spring DispatcherServlet over
 * the remote setup bundle's context, served in that bundle's web context. A URL that a registered
 * AaApplicationConfig secures needs its authority, given by the device's local authentication
 * provider to the user of an HTTP basic login.
 */
package biz.brarorex.stubs.device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.xoaframework.aa.AaAuthenticationProvider;
import net.xoaframework.aa.AaManager;

import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

@SuppressWarnings("serial")
public class SetupServlet extends DispatcherServlet {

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
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String url = request.getContextPath() + request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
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
