/*
 * Wraps the JDK's com.sun HttpServer, bound to localhost. The constructor retries a busy port
 * before starting the server, and serve registers a fixed reply per path, chained from one call to
 * the next. url() gives the base address from the port actually bound, and close stops the server
 * at once.
 */
package com.miritix.charlottedipanda;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A local HTTP server for tests: it stands in for the music and Shoutcast servers the playlists
 * name on localhost. Port 0 picks a free port.
 */
final class HttpTestServer implements AutoCloseable {

    final HttpServer server;

    HttpTestServer(int port) throws IOException, InterruptedException {
        HttpServer s = null;
        // Another test run may still hold a fixed port for a moment.
        for (int attempt = 0; s == null; attempt++) {
            try {
                // A backlog of 0 leaves the queue length to the system default.
                s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            } catch (BindException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server = s;
        server.start();
    }

    /** Serves body with the status and content type at path. */
    HttpTestServer serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length becomes Content-Length. For an empty body, HttpServer treats 0 as an
            // unknown length and sends the reply chunked.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Returns the server so calls can be chained, as PlaybackScreenTest's setUp does.
        return this;
    }

    HttpTestServer serve(String path, int status, String contentType, String body) {
        // The string is sent as UTF-8 bytes.
        return serve(path, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The server's address, such as "http://localhost:8765". */
    String url() {
        // Uses the bound port, so with port 0 the address carries the port the system picked.
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // stop(0) closes without waiting for open exchanges to finish.
        server.stop(0);
    }
}
