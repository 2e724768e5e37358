/*
 * Stand-in for an ad server, on 127.0.0.1 at a free port: /ads/NAME answers the test file
 * ads/NAME with {{base}} replaced by this server's address; media, tracking and any other path get
 * an empty answer. Each request is recorded as "METHOD /path?query".
 */
package com.solvevia.playerads;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer implements AutoCloseable {
    /**
     * Handler threads add to this list while the test thread reads it, so it is copy-on-write.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AdServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The URI keeps its query, so tracking shows as, for example, "POST
            // /track/complete?ad=101".
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = new byte[0];
            // The URL path is used as the classpath resource name; a missing resource gives null
            // and an empty answer.
            InputStream file = path.startsWith("/ads/") ? AdServer.class.getResourceAsStream(path) : null;
            if (file != null) {
                String text = new String(file.readAllBytes(), StandardCharsets.UTF_8);
                // url("") is this server's base address with no path, so files can point back at
                // this same server.
                body = text.replace("{{base}}", url("")).getBytes(StandardCharsets.UTF_8);
            }
            // For HttpServer, -1 means no body, whereas 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
