/*
 * Stand-in for the band maker's OTA server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that serves the files of one folder under /ota/ (the firmware list
 * FirmwareVersion-FirmwareUpdate.xml and the encrypted images), 404 for a name it lacks.
 * Tests and the example only; XrzServer.Servletpath is pointed at http://127.0.0.1:PORT/ota.
 */
package ota;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class OtaServer {

	/** Starts serving folder on 127.0.0.1:port (0 takes a free port: see getAddress()). */
	public static HttpServer start(int port, Path folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ota/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/ota/".length()));
			if (!Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]).toAbsolutePath().normalize());
		System.out.println("OTA stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ota/");
	}
}
