/*
 * Stand-in for the printer (the host platform): the local panel, served with JSON in and out
 * instead of the panel's pages. <panel>/<name>.xoa calls the application's controller bean of
 * that name, after the current AaProvider's AccessDecisionManager, once there is one, has decided
 * on the request (403 when it denies); opening the login page of the current login UI starts a fresh panel
 * session. <panel>/login runs the login UI's AuthenticationProcessingFilter; its result is the
 * panel's Authentication. /device shows the device's state.
 */
package biz.brarorex.stubs.device;

import biz.brarorex.samsung.DeviceSession;

import com.springsource.json.writer.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import net.xoaframework.aa.AaLoginUI;
import net.xoaframework.aa.AaProvider;
import net.xoaframework.ui.local.definition.controller.JsonCommandController;
import net.xoaframework.ui.local.definition.controller.PageDisplayController;
import net.xoaframework.ui.local.definition.controller.valuecontainer.ValueContainer;

import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;
import org.json.JSONString;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.security.AccessDeniedException;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.intercept.web.FilterInvocation;
import org.springframework.security.providers.anonymous.AnonymousAuthenticationToken;

@SuppressWarnings("serial")
public class Panel extends HttpServlet {

	private static final FilterChain END = (request, response) -> {
	};
	private static final Authentication ANONYMOUS = new AnonymousAuthenticationToken("panel", "anonymous",
			new GrantedAuthority[] { new GrantedAuthorityImpl("ROLE_ANONYMOUS") });

	private final Platform _platform;
	private final ApplicationContext _bundle;
	private final String _panel;

	/** The panel of the bundle whose context holds the controllers, under its context path. */
	public Panel(Platform platform, ApplicationContext bundle, String panel) {
		_platform = platform;
		_bundle = bundle;
		_panel = panel;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getRequestURI();
		Object reply;
		if (path.equals("/device")) {
			reply = _platform.state();
		} else if (path.equals(_panel + "/login")) {
			reply = login(request, response);
		} else if (path.startsWith(_panel + "/") && path.endsWith(".xoa")) {
			reply = controller(request, response, path);
		} else {
			reply = null;
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		if (reply != null) {
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().println(reply);
		}
	}

	private Object controller(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {
		AaLoginUI loginUI = _platform.currentLoginUI();
		if (loginUI != null && path.equals(loginUI.getLoginPage())) {
			// a fresh panel session
			for (ValueContainer values : _bundle.getBeansOfType(ValueContainer.class).values()) {
				values.init();
			}
			_platform.setPanelAuthentication(null);
		}
		Authentication authentication = _platform.getPanelAuthentication();
		AaProvider provider = _platform.currentProvider();
		try {
			if (provider != null) {
				provider.getAccessDecisionManager().decide(authentication == null ? ANONYMOUS : authentication,
						new FilterInvocation(request, response, END), null);
			}
		} catch (AccessDeniedException e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
			return null;
		}
		Object bean;
		try {
			bean = _bundle.getBean(path.substring(_panel.length()));
		} catch (NoSuchBeanDefinitionException e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		JSONObject json = command(request);
		if (bean instanceof JsonCommandController) {
			return ((JsonCommandController) bean).handleCommand(json);
		}
		return toJson(((PageDisplayController) bean).handlePage(json));
	}

	/** The command: the JSON body, with the query string's parameters. */
	private static JSONObject command(HttpServletRequest request) throws IOException {
		String body = IO.toString(request.getInputStream(), "UTF-8").trim();
		org.json.JSONObject in = new org.json.JSONObject(body.isEmpty() ? "{}" : body);
		JSONObject json = new JSONObject();
		for (String key : in.keySet()) {
			json.put(key, in.get(key));
		}
		if (request.getQueryString() != null) {
			MultiMap<String> parameters = new MultiMap<String>();
			UrlEncoded.decodeUtf8To(request.getQueryString(), parameters);
			for (String key : parameters.keySet()) {
				json.put(key, parameters.getValue(key, 0));
			}
		}
		return json;
	}

	/** A page model as JSON: maps as objects, the look and feel as its custom messages, other objects by their public fields. */
	private static Object toJson(Object value) {
		if (value instanceof DeviceSession.LookAndFeel) {
			return toJson(((DeviceSession.LookAndFeel) value).getCustomMessages());
		}
		if (value instanceof Map) {
			org.json.JSONObject json = new org.json.JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
			}
			return json;
		}
		if (value == null) {
			return org.json.JSONObject.NULL;
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof JSONString) {
			return value;
		}
		if (value instanceof Enum) {
			return value.toString();
		}
		org.json.JSONObject json = new org.json.JSONObject();
		try {
			for (Field field : value.getClass().getFields()) {
				json.put(field.getName(), toJson(field.get(value)));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	/** Runs the login UI's filter; the Authentication it gives becomes the panel's. */
	private Object login(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		final int[] status = { HttpServletResponse.SC_OK };
		HttpServletResponseWrapper filterResponse = new HttpServletResponseWrapper(response) {
			@Override
			public void sendRedirect(String location) {
				// the panel stays where it is
			}

			@Override
			public void sendError(int code, String message) {
				status[0] = code;
			}

			@Override
			public void sendError(int code) {
				status[0] = code;
			}
		};
		SecurityContextHolder.clearContext();
		try {
			_platform.currentLoginUI().getAuthenticationProcessingFilter().doFilter(request, filterResponse, END);
			_platform.setPanelAuthentication(SecurityContextHolder.getContext().getAuthentication());
		} catch (RuntimeException e) {
			// the filter failed (as Spring Security does when the login UI gives no result): no login
			status[0] = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			_platform.setPanelAuthentication(null);
			_platform.show("login failed: " + e);
		} finally {
			SecurityContextHolder.clearContext();
		}
		response.setStatus(status[0]);
		return _platform.panelUser();
	}
}
