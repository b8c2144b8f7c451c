/*
 * Stand-in for the site's /api/save_push_token.php: an HTTP server on 127.0.0.1 in this JVM that
 * keeps the form fields (fcm_token, device_type) of the session named by the PHPSESSID cookie.
 * It makes https://app.example/... reach it in this JVM, so nothing leaves this machine.
 */
package com.example.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SaveTokenSite {

    private static final String HOST = "app.example";
    private static SaveTokenSite instance;

    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();

    private SaveTokenSite() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/save_push_token.php", this::saveToken);
        server.start();
        int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        if (!u.getHost().equals(HOST)) throw new IOException(u.getHost() + " is not served here");
                        return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
                    }
                });
    }

    /** Starts the site once per JVM. */
    public static synchronized SaveTokenSite start() throws IOException {
        if (instance == null) instance = new SaveTokenSite();
        return instance;
    }

    /** The form fields saved for a session, or null. */
    public Map<String, String> saved(String session) {
        return sessions.get(session);
    }

    private void saveToken(HttpExchange exchange) throws IOException {
        String session = pairs(exchange.getRequestHeaders().getFirst("Cookie"), ";").get("PHPSESSID");
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (session == null) {
            reply(exchange, 401, "{\"success\":false,\"error\":\"not logged in\"}");
            return;
        }
        sessions.put(session, pairs(form, "&"));
        reply(exchange, 200, "{\"success\":true}");
    }

    private static Map<String, String> pairs(String text, String separator) {
        Map<String, String> pairs = new HashMap<>();
        if (text == null) return pairs;
        for (String pair : text.split(separator)) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2) pairs.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return pairs;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
