// Stand-in for the app's version server, reached through http.proxyHost/http.proxyPort. Settings (system
// properties): version (the newest, 1.0) and must (false).
package appsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class VersionServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/home/versioninfo", exchange -> {
			String newest = System.getProperty("version", "1.0");
			String asked = exchange.getRequestURI().getQuery().replace("version=", "");
			send(exchange, ("{\"status\":" + (Integer.parseInt(asked) < Integer.parseInt(newest.replace(".", "")))
					+ ",\"must\":\"" + System.getProperty("must", "false")
					+ "\",\"files\":\"http://3g.appsite.example/download/JobTone.apk\",\"content\":\"修复已知问题\",\"version\":\""
					+ newest + "\"}").getBytes("UTF-8"));
		});
		server.createContext("/download/", exchange -> send(exchange,
				Files.readAllBytes(Path.of("target/jobtone.ap_"))));
		server.start();
		return server;
	}

	static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
