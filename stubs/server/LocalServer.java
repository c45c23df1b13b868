// Stand-in for the servers the app talks to (feed hosts, stream hosts and the web APIs that can't
// be reached here). It listens on localhost only, serves the sample files under stubs/server/files
// by path, and hands the API paths registered in start() to their handlers.
// Start it with: mvn -q test-compile && java -cp target/test-classes LocalServer
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class LocalServer {
    /** The port that the app's URL strings name. */
    public static final int PORT = 8765;
    static final Path FILES = Paths.get("stubs/server/files");

    private static HttpServer server;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", LocalServer::serveFile);
        TwitterApi.register(server);
        server.createContext("/youtube/v3/", YouTubeApi::handle);
        server.createContext("/podcast/slow/", PodcastApi::handle);
        server.start();
    }

    static void serveFile(HttpExchange exchange) throws IOException {
        Path file = FILES.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(FILES) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes());
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".xml") ? "text/xml" : name.endsWith(".html") ? "text/html"
                : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".json") ? "application/json" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Serving http://localhost:" + PORT + "/ (Ctrl-C stops)");
    }
}
