package com.zenvetia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Small working replacement for the download server the app fetches the separate C-Pen APK from:
 * it serves the files of one folder (system property worldpenscan.download.dir, default
 * "downloads" in the working folder) under their path after the host, with their length, and
 * answers 404 for a file the folder lacks.
 */
public class DownloadStandIn implements HttpHandler {
	public static File sRoot = new File(System.getProperty("worldpenscan.download.dir", "downloads"));

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String rest = path.substring(path.indexOf('/', 1) + 1);
		File file = new File(sRoot, rest).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(sRoot.getCanonicalPath())) {
			ServiceStandIn.reply(exchange, 404, "text/plain", "no such file: " + rest);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}
}
