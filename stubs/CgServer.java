package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's download server, which is not part of this project: answers
 * THttp.executeCgi's GET requests by serving the named file from a folder, 404 when it has none.
 * Run: java stubs/CgServer.java [folder] [port] (defaults: stubs/files 8080).
 */
public class CgServer {
	private final HttpServer server;

	public CgServer(final File folder, int port) throws IOException {
		final File root = folder.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
				if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, file.length());
					OutputStream out = exchange.getResponseBody();
					Files.copy(file.toPath(), out);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		CgServer server = new CgServer(new File(args.length > 0 ? args[0] : "stubs/files"),
				args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("CgServer: http://localhost:" + server.getPort() + "/");
	}
}
