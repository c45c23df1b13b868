// Stand-in for a slow podcast host: /podcast/slow/<file> sends the file under files/podcast in
// small pieces with a pause between them, so that a download is still running while the app
// cancels it.
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PodcastApi {
    private PodcastApi() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        Path file = LocalServer.FILES.resolve("podcast").resolve(exchange.getRequestURI().getPath().substring("/podcast/slow/".length())).normalize();
        if (!file.startsWith(LocalServer.FILES) || !Files.isRegularFile(file)) {
            LocalServer.send(exchange, 404, "text/plain", "not found".getBytes());
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < body.length; i += 512) {
                out.write(body, i, Math.min(512, body.length - i));
                out.flush();
                Thread.sleep(150);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the app hung up: a cancelled download
        }
    }
}
