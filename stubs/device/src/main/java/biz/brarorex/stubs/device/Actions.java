/*
 * Stand-in for the printer (the host platform): what is done at the device, as requests to its
 * web server. /device/swipe?card=<number> reads a card: the ID reader's event goes out through
 * EventAdmin, and when the application tells the panel "cardSwiped" the panel posts the login
 * command at once, as its page does, and shows the reply. /device/job?kind=copy|print|scan|fax&pages=<n>
 * [&paper=<width>x<height> in mm&duplex=true&colour=true] runs a job with the panel's Authentication (Jobs).
 */
package biz.brarorex.stubs.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.xoaframework.aa.AaManager.AaUI;
import net.xoaframework.dci.jobs.active.Job;
import net.xoaframework.idreader.event.IdReaderEvent.IdReaderDataType;
import net.xoaframework.idreader.event.IdReaderEvent.IdReaderEventType;
import net.xoaframework.types.CommonFailureEx;

import org.json.JSONObject;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@SuppressWarnings("serial")
public class Actions extends HttpServlet {

	private final Platform _platform;
	private final Jobs _jobs;

	/** The actions at the device, whose jobs queue puts on its queue. */
	public Actions(Platform platform, Consumer<Job> queue) {
		_platform = platform;
		_jobs = new Jobs(platform, queue);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject reply;
		if (request.getServletPath().endsWith("/swipe")) {
			reply = swipe(request.getParameter("card"), "http://127.0.0.1:" + request.getLocalPort());
		} else {
			String[] paper = (request.getParameter("paper") == null ? "0x0" : request.getParameter("paper")).split("x");
			try {
				reply = _jobs.run(_platform.getPanelAuthentication(), request.getParameter("kind"), Integer.parseInt(request.getParameter("pages")),
						Integer.parseInt(paper[0]), Integer.parseInt(paper[1]), Boolean.parseBoolean(request.getParameter("duplex")),
						Boolean.parseBoolean(request.getParameter("colour")));
			} catch (CommonFailureEx e) {
				reply = new JSONObject().put("error", e.getMessage());
			}
		}
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().println(reply);
	}

	/** Reads the card; the reply holds the panel's login reply, when the panel was told of the card. */
	JSONObject swipe(String card, String server) throws IOException {
		int shownBefore = shown();
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("idReaderDataType", IdReaderDataType.String);
		properties.put("idReaderData", card);
		_platform.services(EventAdmin.class).get(0).sendEvent(
				new Event("system/idreader/IdReaderEvent/" + IdReaderEventType.IdReaderDataReceiveEv, properties));
		JSONObject reply = new JSONObject();
		for (Object line : _platform.state().getJSONArray("shown").toList().subList(shownBefore, shown())) {
			if (line.toString().startsWith("event cardSwiped ")) {
				HttpURLConnection login = (HttpURLConnection) new URL(
						server + _platform.applicationConfig(AaUI.LUI).getContextPath() + "/login.xoa").openConnection();
				login.setDoOutput(true);
				try (OutputStream out = login.getOutputStream()) {
					out.write("{}".getBytes(StandardCharsets.UTF_8));
				}
				try (InputStream in = login.getInputStream()) {
					reply.put("login", new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
				}
			}
		}
		return reply;
	}

	private int shown() {
		return _platform.state().getJSONArray("shown").length();
	}
}
