// Stand-in for the servers the app calls, which can't be had here: the device-registration
// service (the .php paths of devices.example and service.example) and the file host
// (updates.example and raw.githubusercontent.com), reached through the code's own URLs once
// stubs/hosts points those names at this machine. HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443
// with the self-signed certificate in stubs/stub.p12; the file host answers on HTTPS only, as its
// https addresses in the code do. The tests start and stop it.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	private static final String ROOT = "stubs/";
	private static final String SERVICE_PATH = "/DeviceID/DeviceIDPGtv/";

	/** Mails the registration service sent, newest last. */
	public final List<String> outbox = new ArrayList<String>();

	private final Map<String, Device> devices = new HashMap<String, Device>();
	private final Map<String, byte[]> served = new HashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private HttpsServer https;

	private static class Device {
		String email;
		String endTrial;
		String pin;
		boolean paid;
		boolean activated;
	}

	public void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::handle);
			server.start();
		}
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** Serves these bytes at this path in place of the file under stubs/files; null answers 404. */
	public synchronized void serve(String path, byte[] content) {
		served.put(path, content);
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = "stubpass".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ROOT + "stub.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		byte[] body;
		if (path.startsWith(SERVICE_PATH)) {
			String answer = answer(path.substring(SERVICE_PATH.length()), params);
			body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
		} else {
			body = exchange instanceof HttpsExchange ? file(path) : null;
		}
		int status = body == null ? 404 : 200;
		if (body == null) {
			body = "Not found".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private synchronized byte[] file(String path) throws IOException {
		if (served.containsKey(path)) {
			return served.get(path);
		}
		Path file = Path.of(ROOT + "files", path);
		return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return params;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	private synchronized String answer(String script, Map<String, String> params) {
		String key = params.get("DeviceID") + "|" + params.get("MacAddress");
		Device device = devices.get(key);
		switch (script) {
		case "deviceId.php":
			device = new Device();
			device.email = params.get("Email");
			device.endTrial = params.get("EndTrial");
			device.paid = "1".equals(params.get("Paid"));
			device.pin = String.format("%04d", random.nextInt(10000));
			devices.put(key, device);
			String mail = "To: " + device.email + "\nYour activation PIN: " + device.pin;
			outbox.add(mail);
			System.out.println("[stub outbox] " + mail);
			return "Your Activation Pin was sent to " + device.email;
		case "checkPinCode.php":
			if (device != null && device.pin.equals(params.get("PinCode"))) {
				device.activated = true;
				return "success";
			}
			return "The pin code you entered is wrong";
		case "selectEmail.php":
			return device == null ? "" : device.email;
		case "GetDeviceID.php":
			if (device == null) {
				return "Device not registered";
			}
			if (!device.activated) {
				return "Passed";
			}
			if (device.paid) {
				return "access";
			}
			return params.get("RegDate").compareTo(device.endTrial) < 0 ? "success" : "succeed";
		case "cancel.php":
			if (device != null && device.email.equals(params.get("Email"))) {
				devices.remove(key);
				return "Cancelled";
			}
			return "This e-mail is not registered for this device";
		default:
			return null;
		}
	}
}
