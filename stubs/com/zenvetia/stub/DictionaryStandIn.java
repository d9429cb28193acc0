package com.zenvetia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Working replacement for the online dictionary pages the dictionary engines read (Google
 * Translate's pages, the Yahoo Japan and Taiwan dictionaries, Baidu's v2transapi and translation
 * page), which can't be had here. Words are looked up in TranslateStandIn's word list; a word not
 * in it gets each service's "not found" form. Each answer has just the markup its engine parses.
 * The pages that the app's scripts read take the lookup from their fragment "src/dst/word", which
 * Const.serviceUrl also sends as the query parameter "fragment". Served by ServiceStandIn.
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

	/** The lookup {src, dst, word} in the page's fragment "src/dst/word", the word decoded; null without one. */
	private static String[] fragment(Map<String, String> q) {
		String[] parts = String.valueOf(q.get("fragment")).split("/", 3);
		if (parts.length < 3)
			return null;
		try {
			parts[2] = URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// a word with a bare '%' stays as typed
		}
		return parts;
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

	/**
	 * "/" (translation page, the word in q or text, result in <span title=...>), "/m" (dictionary
	 * page, div t0) and "/m/translate" (the page Dictionary's script reads: the transliteration
	 * block, empty, and the dictionary card in gt-cc-l, for the lookup in its fragment).
	 */
	public static class Google implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			Map<String, String> q = ServiceStandIn.query(exchange);
			String word = q.containsKey("q") ? q.get("q") : q.get("text");
			String trans = lookUp(word, q.get("sl"), q.get("tl"));
			String body;
			if (exchange.getRequestURI().getPath().endsWith("/m/translate")) {
				String[] f = fragment(q);
				trans = f == null ? null : lookUp(f[2], f[0], f[1]);
				body = "<div class=\"tlid-transliteration-content transliteration-content\"></div><div class=\"gt-cc-l\">"
						+ (trans == null ? "" : "<div class=\"gt-cd gt-cd-mbd\"><div class=\"gt-cd-t\"><div class=\"gt-cd-tl\"><div>"
								+ f[2] + "</div></div></div><div>" + trans + "</div></div>") + "</div>";
			} else if (exchange.getRequestURI().getPath().endsWith("/m")) {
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

	/** v2transapi and basetrans JSON: trans_result, and dict_result.simple_means when the word is known. */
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

	/**
	 * The translation page fanyi.baidu.com/ that Dictionary and SearchEngineManager poll, for the
	 * lookup "from/to/word" (Baidu's codes) in its fragment: in the container fanyi-sfr-container
	 * the word in textarea j-textarea, the translation block (trans-content, the sound button with
	 * data-langs, the copy button, for jp and kor also the phonetic output) and the dictionary block
	 * (extend-content). An unknown word gets no container, so the poll runs out: "no result".
	 * As Baidu's page asks basetrans for the lookup, it loads that resource relative to itself.
	 */
	public static class BaiduPage implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String[] f = fragment(ServiceStandIn.query(exchange));
			String trans = f == null ? null : lookUp(f[2], f[0], f[1]);
			String body = "<a class=\"j-clearBtn\"></a>";
			if (f != null)
				body += "<img hidden alt=\"\" src=\"basetrans?from=" + f[0] + "&amp;to=" + f[1] + "&amp;query="
						+ URLEncoder.encode(f[2], StandardCharsets.UTF_8) + "\">";
			if (trans != null) {
				String phonetic = !f[1].equals("jp") && !f[1].equals("kor") ? "" : "<div class=\"j-concise-trans concise-trans\">"
						+ "<div class=\"phonetic-output\"><div class=\"phonetic-output-item\"><em class=\"phonetic-output-pinyin\"></em>"
						+ "<span class=\"phonetic-output-cnt\">" + trans + "</span></div></div></div>";
				body += "<div class=\"fanyi-sfr-container with-middle-app-bar\"><textarea id=\"j-textarea\">" + f[2] + "</textarea>"
						+ "<div class=\"transoper\" id=\"j-transoper\"></div><section class=\"translatein j-translatein\">"
						+ "<div class=\"j-concise-trans concise-trans\"><p class=\"trans-content\">" + trans + "</p><a class=\"sound-btn\" data-langs=\""
						+ f[1] + "\"></a><a href=\"javascript:void(0)\" class=\"copy-btn\"></a></div>" + phonetic + "</section>"
						+ "<section class=\"translateout j-transOut\" style=\"display: block;\"><div class=\"extend-content j-extendContent\"><p>"
						+ trans + "</p></div></section></div>";
			}
			ServiceStandIn.reply(exchange, 200, "text/html", "<html><body>" + body + "</body></html>");
		}
	}
}
