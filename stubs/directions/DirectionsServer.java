package directions;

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

/**
 * Stand-in for the map directions service (a remote server) that voltmx.map.searchRoutes asks.
 * A JDK HttpServer on 127.0.0.1 on a free port answering GET /maps/api/directions/json with
 * origin, destination, optional waypoints (lat,lng|lat,lng) and mode. The route goes straight
 * from stop to stop: each leg's distance is the great-circle distance, its duration that distance
 * at the mode's speed, and the overview polyline encodes the stops.
 */
public final class DirectionsServer {
    private static final double EARTH_RADIUS = 6371009;
    private static String url;

    private DirectionsServer() {
    }

    /** Starts the server once and gives the address of its directions endpoint. */
    public static synchronized String start() {
        if (url == null) {
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            server.createContext("/maps/api/directions/json", DirectionsServer::handle);
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/directions/json";
        }
        return url;
    }

    /**
     * No API key is checked here, unlike the real directions service, which requires one.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = answer(query).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String answer(Map<String, String> query) {
        Double speed = speed(query.getOrDefault("mode", "driving"));
        List<double[]> stops = new ArrayList<>();
        stops.add(point(query.get("origin")));
        String waypoints = query.get("waypoints");
        for (String waypoint : waypoints == null ? new String[0] : waypoints.split("\\|")) {
            stops.add(point(waypoint));
        }
        stops.add(point(query.get("destination")));
        if (speed == null || stops.contains(null)) {
            return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
        }
        StringBuilder legs = new StringBuilder();
        for (int i = 1; i < stops.size(); i++) {
            double metres = distance(stops.get(i - 1), stops.get(i));
            // Legs carry only numeric value fields; the real service also gives text forms and
            // start and end addresses.
            legs.append(i > 1 ? "," : "").append("{\"distance\":{\"value\":").append(Math.round(metres))
                    .append("},\"duration\":{\"value\":").append(Math.round(metres / speed)).append("}}");
        }
        return "{\"status\":\"OK\",\"routes\":[{\"summary\":\"" + (stops.size() - 2) + " stops\",\"legs\":["
                + legs + "],\"overview_polyline\":{\"points\":\"" + encode(stops).replace("\\", "\\\\") + "\"}}]}";
    }

    /** Metres per second of each travel mode. */
    private static Double speed(String mode) {
        switch (mode) {
            case "driving": return 50 / 3.6;
            case "transit": return 30 / 3.6;
            case "bicycling": return 15 / 3.6;
            case "walking": return 5 / 3.6;
            default: return null;
        }
    }

    /**
     * Only "lat,lng" stops parse here; an address, which the real service geocodes, gives null and
     * so INVALID_REQUEST.
     */
    private static double[] point(String latLng) {
        try {
            String[] parts = latLng.split(",");
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The encoded polyline format: deltas of coordinates times 1e5, zigzag, in 5-bit chunks + 63. */
    private static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
