/*
 * Every request, whatever its method, is logged and answered only from a JSON file named by its
 * path, so query strings are ignored and nested paths read from subfolders.
 */
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the game's server (application settings, IAP gifts, billing log), which is not
 * rebuilt here. It listens on 127.0.0.1, prints each request's path and body, and answers a path
 * /NAME with the file NAME.json of its folder, or 404 when there is none.
 * Start: java stubs/gameserver/GameServer.java PORT FOLDER
 */
public final class GameServer {

	public static void main(final String[] args) throws IOException {
		final HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), System.out);
		System.out.println("Game server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts the server on port (0 takes a free one); each request's path and body go to log. */
	public static HttpServer start(final int port, final Path folder, final PrintStream log) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			final String name = exchange.getRequestURI().getPath().substring(1);
			final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			log.println(exchange.getRequestURI().getPath() + " " + body);
			final Path file = folder.resolve(name + ".json");
			if (Files.isRegularFile(file)) {
				final byte[] answer = Files.readAllBytes(file);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, answer.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
