/*
 * A servlet that answers GET with the footer bytes from the device session's look and feel. The
 * bundle context comes from the servlet context attribute that Spring OSGi's web context sets. Any
 * failure is swallowed, leaving the response body empty.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.springframework.osgi.web.context.support.OsgiBundleXmlWebApplicationContext;

public class CustomFooter extends HttpServlet {
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Resources res = new Resources();
		try {
			BundleContext ctx = (BundleContext) getServletContext()
					.getAttribute(OsgiBundleXmlWebApplicationContext.BUNDLE_CONTEXT_ATTRIBUTE);
			DeviceSession deviceSession = res.add(new OsgiResource<DeviceSession>(ctx, DeviceSession.class));

			// Raw bytes are written without setting a content type.
			resp.getOutputStream().write(deviceSession.getLookAndFeel().getFooter());
		} catch (Exception ignored) {
		} finally {
			res.release();
		}
	}
}
