/*
 * Stand-in for the accounting server: the program. It serves ExtDeviceApi under the alias
 * "extDeviceAPI" through the application's own RPCSocketServer and Dispatcher on the data file's
 * server.port, and a blank footer image at /custom/device/samsung/footer.png over HTTP on
 * 127.0.0.1 and the data file's server.httpPort. The data file is server.properties from the
 * class path, or the file named as the first argument.
 */
package biz.brarorex.stubs.server;

import biz.brarorex.binrpc.server.Dispatcher;
import biz.brarorex.binrpc.server.RPCSocketServer;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

import javax.imageio.ImageIO;

public class AccountingServer {

	private final RPCSocketServer _rpcServer;
	private final HttpServer _httpServer;

	public AccountingServer(Properties data) throws Exception {
		Dispatcher dispatcher = new Dispatcher();
		dispatcher.addHandler("extDeviceAPI", new ExtDeviceApi(data));
		_rpcServer = new RPCSocketServer(Integer.parseInt(data.getProperty("server.port", "9193").trim()));
		_rpcServer.setHandler(dispatcher);

		ByteArrayOutputStream footer = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(800, 48, BufferedImage.TYPE_INT_ARGB), "png", footer); // blank placeholder
		final byte[] footerBytes = footer.toByteArray();
		int httpPort = Integer.parseInt(data.getProperty("server.httpPort", "9191").trim());
		_httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		_httpServer.createContext("/custom/device/samsung/footer.png", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, footerBytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(footerBytes);
			}
		});
	}

	public void start(boolean daemon) throws Exception {
		_rpcServer.start(daemon);
		_httpServer.start();
	}

	public void stop() {
		_rpcServer.stop();
		_httpServer.stop(0);
	}

	public static Properties load(String file) throws Exception {
		Properties data = new Properties();
		try (InputStream in = file == null ? AccountingServer.class.getResourceAsStream("/server.properties") : new FileInputStream(file)) {
			data.load(in);
		}
		return data;
	}

	public static void main(String[] args) throws Exception {
		Properties data = load(args.length > 0 ? args[0] : null);
		new AccountingServer(data).start(false);
		System.out.println("Accounting server stand-in: binrpc port " + data.getProperty("server.port") + ", HTTP 127.0.0.1:" + data.getProperty("server.httpPort"));
	}
}
