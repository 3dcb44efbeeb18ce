// Stand-in for the tracking server (it can't be had here): a small working server on the JDK's HTTP server.
// addlocation.php stores a position (id, tag, lat, lng); removeid.php?id= removes that id's positions;
// /<id> lists that id's stored positions, /*<tag> those of every id with that tag. Positions live in memory.
// Run: java stubs/server/tracker/TrackingServer.java [port ...]   (port 8080 when none is given)
package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TrackingServer {
    private final List<String[]> positions = new ArrayList<>(); // id, tag, lat, lng

    public static void main(String[] args) throws IOException {
        TrackingServer tracker = new TrackingServer();
        for (String port : args.length > 0 ? args : new String[] {"8080"}) {
            tracker.start(Integer.parseInt(port));
            System.out.println("Tracking server listening on port " + port);
        }
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = params(Objects.toString(exchange.getRequestURI().getRawQuery(), "") + "&" + body);
        String id = params.get("id");
        int status = 200;
        StringBuilder answer = new StringBuilder();
        synchronized (positions) {
            if (path.equals("/addlocation.php") || path.equals("/removeid.php")) {
                if (id == null || id.isEmpty()) {
                    status = 400;
                    answer.append("missing id");
                } else if (path.equals("/removeid.php")) {
                    positions.removeIf(p -> p[0].equals(id));
                    answer.append("OK");
                } else if (params.containsKey("lat") && params.containsKey("lng")) {
                    positions.add(new String[] {id, params.getOrDefault("tag", ""), params.get("lat"), params.get("lng")});
                    answer.append("OK");
                } else {
                    status = 400;
                    answer.append("missing lat or lng");
                }
            } else {
                String key = path.substring(1);
                boolean byTag = key.startsWith("*");
                for (String[] p : positions) {
                    if (byTag ? p[1].equals(key.substring(1)) : p[0].equals(key)) {
                        answer.append(p[0]).append(' ').append(p[2]).append(',').append(p[3]).append('\n');
                    }
                }
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> params(String text) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
