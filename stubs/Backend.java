/*
 * Stand-in for the timeclock's back end, which can't be had here (not the maker's code).
 * The driver lookup answers http://auth-server.example/wap2gpsauth/index.php on 127.0.0.1:80
 * (stubs/hosts points the name here) from the registry stubs/drivers.txt; each tracking server
 * that the registry names takes /wap2gps/addgpsfix.php posts, prints each fix and keeps it in fixes.
 * Run alone: java stubs/Backend.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class Backend {
	/** Each fix that a tracking server took, oldest first: the posted fields, and "server". */
	public static final List<Map<String, String>> fixes = new CopyOnWriteArrayList<Map<String, String>>();

	private static final List<HttpServer> running = new ArrayList<HttpServer>();

	public static void main(String[] args) throws IOException {
		start();
	}

	/** Starts the lookup and every tracking server that stubs/drivers.txt names. */
	public static synchronized void start() throws IOException {
		final Map<String, List<String>> drivers = new LinkedHashMap<String, List<String>>();
		for (String line : Files.readAllLines(Paths.get("stubs/drivers.txt"))) {
			String[] words = line.trim().split("\\s+");
			if (words.length > 1 && !words[0].startsWith("#")) {
				drivers.put(words[0], Arrays.asList(words).subList(1, words.length));
			}
		}
		serve(80, "/wap2gpsauth/index.php", form -> {
			List<String> servers = drivers.get(form.get("phonenumber"));
			if (servers == null) {
				return "<response>FAIL</response>";
			}
			String answer = "<response>OK</response><servers>" + servers.size() + "</servers>";
			for (int i = 1; i <= servers.size(); i++) {
				answer += "<server" + i + ">" + servers.get(i - 1) + "</server" + i + ">";
			}
			return answer;
		});
		TreeSet<String> servers = new TreeSet<String>();
		drivers.values().forEach(servers::addAll);
		for (final String server : servers) {
			serve(Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)), "/wap2gps/addgpsfix.php", form -> {
				form.put("server", server);
				fixes.add(form);
				System.out.println("fix " + form);
				return "OK";
			});
		}
		System.out.println("Back end: lookup on 127.0.0.1:80, tracking servers " + servers);
	}

	public static synchronized void stop() {
		for (HttpServer server : running) {
			server.stop(0);
		}
		running.clear();
	}

	private static void serve(int port, String path, final Function<Map<String, String>, String> answer) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(path, exchange -> {
			byte[] body = answer.apply(form(exchange)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		running.add(server);
	}

	/** The posted form's fields, decoded in the charset that the request names (else ISO-8859-1). */
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Charset charset = type.contains("charset=") ? Charset.forName(type.substring(type.indexOf("charset=") + 8)) : StandardCharsets.ISO_8859_1;
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return form;
	}
}
