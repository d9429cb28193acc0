package com.zenvetia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the outside web services the app calls (translation, online dictionaries, tracker,
 * downloads), which can't be had here: one local HTTP server (JDK com.sun.net.httpserver) on
 * 127.0.0.1. The app reaches it through Const.serviceUrl, which turns
 * "https://a.example.com/x?q=1" into "http://127.0.0.1:PORT/a.example.com/x?q=1" when the system
 * property worldpenscan.service.host is set; this server hands each request to the handler
 * registered for its first two path segments ("host/path", for services sharing a host), else to
 * the one registered for its first segment (the original host), and answers 404 for unknown hosts.
 * Each service's handler is a small working replacement in its own class; register it in the
 * static block below so that tests, .ci/run and the start command all get it.
 * Run alone: java com.zenvetia.stub.ServiceStandIn [port] (default 8089).
 */
public class ServiceStandIn {

	private static final Map<String, HttpHandler> HANDLERS = new ConcurrentHashMap<>();

	static {
		register("translate.googleapis.com", new TranslateStandIn.Google());
		register("fanyi.baidu.com/transapi", new TranslateStandIn.Baidu());
		register("translate.google.com", new DictionaryStandIn.Google());
		register("dic.yahoo.co.jp", new DictionaryStandIn.YahooJapan());
		register("tw.dictionary.search.yahoo.com", new DictionaryStandIn.YahooTaiwan());
		register("fanyi.baidu.com/v2transapi", new DictionaryStandIn.Baidu());
		register("fanyi.baidu.com/basetrans", new DictionaryStandIn.Baidu());
		register("fanyi.baidu.com", new DictionaryStandIn.BaiduPage());
		register("tracker.example", new TrackerStandIn());
		register("downloads.example", new DownloadStandIn());
	}

	private final HttpServer mServer;

	private ServiceStandIn(HttpServer server) {
		mServer = server;
	}

	/** Registers the handler for one original host name, or for "host/first-path-segment". */
	public static void register(String host, HttpHandler handler) {
		HANDLERS.put(host, handler);
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free port. */
	public static ServiceStandIn start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getRawPath();
				String[] parts = path.substring(1).split("/", 3);
				String host = parts[0];
				HttpHandler handler = parts.length > 1 ? HANDLERS.get(host + "/" + parts[1]) : null;
				if (handler == null)
					handler = HANDLERS.get(host);
				try {
					if (handler == null)
						reply(exchange, 404, "text/plain", "no stand-in for " + host);
					else
						handler.handle(exchange);
				} catch (RuntimeException e) {
					reply(exchange, 500, "text/plain", String.valueOf(e));
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		return new ServiceStandIn(server);
	}

	/** The value for the worldpenscan.service.host setting, e.g. "http://127.0.0.1:8089". */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The request's query parameters, decoded as UTF-8. */
	public static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> map = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null)
			return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	public static void reply(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		ServiceStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("service stand-in on " + server.url());
	}
}
