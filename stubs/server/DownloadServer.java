/*
 * Stand-in for the app download server that ContextData's urls name, which can't be had here.
 * It serves the files of a folder by the request's path (/apk/NAME answers FOLDER/apk/NAME),
 * to proxy-form requests too, so a JVM whose http.proxyHost and http.proxyPort point at it
 * fetches those urls from here. A name that the folder does not hold answers 404.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DownloadServer {
	/** Starts serving folder on 127.0.0.1 and points this JVM's HTTP proxy at it. */
	public static HttpServer start(File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}
}
