package com.alleRel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the remote hosts the shipped track data names (feeds.example.org,
 * media.example.org, radio.example.org), which can't be reached here: an HTTP server on
 * 127.0.0.1 port 80 that serves stubs/www/<host>/<path>. A JVM started with
 * -Djdk.net.hosts.file=stubs/hosts finds those hosts on this machine.
 * Run from the project folder.
 */
public final class RemoteHosts {
    private static final Path ROOT = Paths.get("stubs", "www");
    private static final long BIND_WAIT_MILLIS = 60000;    // another test run may hold port 80
    private static HttpServer server;

    private RemoteHosts() {
    }

    public static synchronized void start() throws IOException, InterruptedException {
        if (server != null) {
            return;
        }
        long giveUp = System.currentTimeMillis() + BIND_WAIT_MILLIS;
        while (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > giveUp) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
                Path file = ROOT.resolve(host + exchange.getRequestURI().getPath()).normalize();
                boolean found = Files.isRegularFile(file);
                byte[] body = found ? Files.readAllBytes(file) : new byte[0];
                String name = file.toString();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
                        : name.endsWith(".xml") ? "application/rss+xml" : "text/html");
                exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }
}
