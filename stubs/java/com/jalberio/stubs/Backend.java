/*
 * Stand-in for the app's two web backends, www.publisher.example and www.cityguide.example:
 * one small server on port 80 that serves the files of a data folder (stubs/data: DATA) by <host>/<path> (a path that
 * ends in / serves the folder's "index" file) and takes the device registrations POSTed to
 * /regandroid/, keeping their fields and answering "success".
 */
package com.jalberio.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Backend {
	public static final File DATA = new File("stubs/data");
	public static final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();

	public static HttpServer start(final File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/", exchange -> {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
			int status = 404;
			if ("POST".equals(exchange.getRequestMethod()) && "/regandroid/".equals(path)) {
				Map<String, String> fields = new LinkedHashMap<>();
				for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					String[] field = pair.split("=", 2);
					fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
							field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
				}
				registrations.add(fields);
				body = "success".getBytes(StandardCharsets.UTF_8);
				status = 200;
			} else {
				File file = new File(new File(data, host), path.endsWith("/") ? path + "index" : path);
				if (file.isFile()) {
					body = Files.readAllBytes(file.toPath());
					status = 200;
				}
			}
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
