package hoststubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in (stubs/) for the server behind the privacy text's URL, which can't be reached here: an
 * HTTP server on 127.0.0.1 that serves the files under stubs/host/www by the request's path, and
 * answers 404 for any other path. It is reached as the JVM's HTTP proxy (a proxy receives the whole
 * URL), so the URL in PrivacyActivity stays as it is.
 */
public class PrivacyServerStub {
    private final HttpServer server;

    private PrivacyServerStub(final Path root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** Starts the server and points the JVM's http.proxyHost and http.proxyPort at it. */
    public static PrivacyServerStub startAsProxy() throws IOException {
        PrivacyServerStub stub = new PrivacyServerStub(Paths.get("stubs/host/www").toAbsolutePath().normalize());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
        return stub;
    }

    /** Stops the server; the proxy settings stay, so requests now find nothing there. */
    public void stop() {
        server.stop(0);
    }

    public static void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
