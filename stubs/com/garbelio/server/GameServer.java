// Stand-in for the game's server: answers every GET, over HTTP on localhost, with the index config
// JSON {isTest, testUrl, defaultUrl, paybackUrl} that it was given.
package com.garbelio.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class GameServer {

    private final HttpServer server;

    /** Serves config at the port of url (app_first_url), on localhost. */
    public GameServer(String url, String config) throws IOException {
        final byte[] body = config.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(url).getPort()), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
