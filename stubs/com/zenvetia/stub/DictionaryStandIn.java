package com.zenvetia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Working replacement for the online dictionary pages the dictionary engines read (Google
 * Translate's pages, the Yahoo Japan and Taiwan dictionaries, Baidu's v2transapi), which can't be
 * had here. Words are looked up in TranslateStandIn's word list; a word not in it gets each
 * service's "not found" form. Each answer has just the markup its engine parses. Served by
 * ServiceStandIn.
 */
public class DictionaryStandIn {

	/** The word's meaning in lang (an app or Baidu code), or null when the list lacks it. */
	static String lookUp(String word, String src, String dst) {
		int from = TranslateStandIn.langIndex(code(src));
		int to = TranslateStandIn.langIndex(code(dst));
		if (word == null || from < 0 || to < 0)
			return null;
		String line = TranslateStandIn.translateLine(word.trim(), from, to);
		return line.equalsIgnoreCase(word.trim()) && from != to ? null : line;
	}

	private static String code(String lang) {
		if (lang == null)
			return "";
		switch (lang) {
		case "zh": return "zh-CN";
		case "cht": return "zh-TW";
		case "jp": return "ja";
		case "kor": return "ko";
		case "fra": return "fr";
		case "spa": return "es";
		default: return lang;
		}
	}

	/** "/" (translation page, result in <span title=...>) and "/m" (dictionary page, div t0). */
	public static class Google implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			Map<String, String> q = ServiceStandIn.query(exchange);
			String word = q.get("q");
			String trans = lookUp(word, q.get("sl"), q.get("tl"));
			String body;
			if (exchange.getRequestURI().getPath().endsWith("/m")) {
				body = (trans == null ? "" : "<div dir=\"ltr\" class=\"t0\">" + trans + "</div>") + "<form action=\"/m\"></form>";
			} else {
				body = trans == null ? "" : "<span title=\"" + word + "\">" + trans + "</span>";
			}
			ServiceStandIn.reply(exchange, 200, "text/html", "<html><body>" + body + "</body></html>");
		}
	}

	/** Entries between "<!-- DSm1 -->" and "<!-- /DSm1 -->"; "<id class=\"NoRes\">" when none. */
	public static class YahooJapan implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String word = ServiceStandIn.query(exchange).get("p");
			String trans = lookUp(word, "en", "ja");
			ServiceStandIn.reply(exchange, 200, "text/html", "<html><body>" + (trans == null ? "<id class=\"NoRes\">"
					: "<!-- DSm1 --><p>" + word + "：" + trans + "</p>\n<!-- /DSm1 -->") + "</body></html>");
		}
	}

	/** The entry between the "cols/sprTp/left" opening and "<div id=\"right\">"; "無法找到符合" when none. */
	public static class YahooTaiwan implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String word = ServiceStandIn.query(exchange).get("p");
			String trans = lookUp(word, "en", "zh-TW");
			ServiceStandIn.reply(exchange, 200, "text/html", "<html><body>" + (trans == null ? "無法找到符合的字詞"
					: "<div id=\"cols\"><div id=\"sprTp\"></div><div id=\"left\"><h3>" + word + "</h3><p>" + trans
							+ "</p></div><div id=\"right\"></div></div>") + "</body></html>");
		}
	}

	/** v2transapi JSON: trans_result, and dict_result.simple_means when the word is known. */
	public static class Baidu implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			Map<String, String> q = ServiceStandIn.query(exchange);
			String word = q.get("query") == null ? "" : q.get("query");
			String trans = lookUp(word, q.get("from"), q.get("to"));
			String head = "{\"trans_result\":{\"from\":\"" + q.get("from") + "\",\"to\":\"" + q.get("to")
					+ "\",\"data\":[{\"dst\":\"" + (trans == null ? word : trans) + "\"}]}";
			String dict = trans == null ? "" : ",\"dict_result\":{\"simple_means\":{\"word_name\":\"" + word
					+ "\",\"symbols\":[{\"parts\":[{\"part\":\"\",\"means\":[\"" + trans + "\"]}]}]}}";
			ServiceStandIn.reply(exchange, 200, "application/json", head + dict + "}");
		}
	}
}
