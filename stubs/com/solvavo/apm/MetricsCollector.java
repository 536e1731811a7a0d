/*
 * Stands in for the remote APM metrics collector: a JDK HttpServer on 127.0.0.1 (a free port) that
 * keeps every request body it receives. start() puts its address in the setting apm.metrics.url.
 */
package com.solvavo.apm;

import com.solvavo.android.KonyApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MetricsCollector {
    public static final List<String> received = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    /** Starts the collector once and gives its address. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                received.add(body);
                KonyApplication.getKonyLoggerInstance().log(3, "MetricsCollector", "received " + body);
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            server.start();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/metrics";
        System.setProperty("apm.metrics.url", url);
        return url;
    }
}
