package com.zenvetia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Small working replacement for the Piwik tracking server (piwik.php) that PiwikObject reports
 * to: it records each hit's query parameters, in order, and answers as a tracker does. A hit
 * without idsite or rec=1 is refused with 400.
 */
public class TrackerStandIn implements HttpHandler {
	public static final List<Map<String, String>> HITS = new CopyOnWriteArrayList<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = ServiceStandIn.query(exchange);
		if (!exchange.getRequestURI().getPath().endsWith("/piwik.php") || query.get("idsite") == null
				|| !"1".equals(query.get("rec"))) {
			ServiceStandIn.reply(exchange, 400, "text/plain", "not a tracking request");
			return;
		}
		query.put("User-Agent", exchange.getRequestHeaders().getFirst("User-Agent"));
		HITS.add(query);
		ServiceStandIn.reply(exchange, 200, "image/gif", "GIF89a");
	}
}
