// Stand-in for the configuration server that ADIPlugin calls (audio/Bluetooth parameters,
// unsupported-phone reports, the Bluetooth device list): a small HTTP server on 127.0.0.1.
// GET /DeviceConfigsServer/queryParam?type=1|2&model=<phone>  -> the known terminal models (PN), one
//     a line: the callers look only for the terminal model
// GET /DeviceConfigsServer/uploadUnsupportPhone?model=&factory=&OSVersion=&commType=&deviceType=
//     -> records the phone, answers "success" ("fail" without a model)
// GET /DeviceConfigsServer/queryBtAddress -> <btdevice><version/><device type=PN><from/><to/></device>..
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigServer {
	/** the device list: {type (PN), from MAC hex, to MAC hex} */
	public final List<String[]> btDevices = new CopyOnWriteArrayList<>();
	/** every phone reported by uploadUnsupportPhone: {model, factory, OSVersion, commType, deviceType} */
	public final List<String[]> unsupportedPhones = new CopyOnWriteArrayList<>();
	/** the device list's version; null: a list without one */
	public volatile String version = "20250101";

	private final HttpServer server;

	private ConfigServer(int port) throws IOException {
		btDevices.add(new String[] {"D20063240", "8C0000000000", "8C00FFFFFFFF"});
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/DeviceConfigsServer/queryParam", this::queryParam);
		server.createContext("/DeviceConfigsServer/uploadUnsupportPhone", this::uploadUnsupportPhone);
		server.createContext("/DeviceConfigsServer/queryBtAddress", this::queryBtAddress);
		server.start();
	}

	public static ConfigServer start(int port) {
		try {
			return new ConfigServer(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void queryParam(HttpExchange ex) throws IOException {
		send(ex, 200, "D20063240");
	}

	private void uploadUnsupportPhone(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		if (q.getOrDefault("model", "").isEmpty()) {
			send(ex, 200, "fail");
			return;
		}
		unsupportedPhones.add(new String[] {q.get("model"), q.get("factory"), q.get("OSVersion"), q.get("commType"), q.get("deviceType")});
		send(ex, 200, "success");
	}

	private void queryBtAddress(HttpExchange ex) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<btdevice>\n");
		if (version != null) {
			xml.append("<version>").append(version).append("</version>\n");
		}
		for (String[] d : btDevices) {
			xml.append("<device type=\"").append(d[0]).append("\"><from>").append(d[1])
					.append("</from><to>").append(d[2]).append("</to></device>\n");
		}
		send(ex, 200, xml.append("</btdevice>").toString());
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}
}
