package standin.sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the offline-objects sync server (SyncMF) of one object service, on 127.0.0.1 at a free port.
 * Started with a data file {"objects": [...], "relationships": [...], "records": {object: [record]}}: the
 * objects and relationships are its metadata, the records its starting data (a binary field as Base64). It keeps
 * records in memory. Paths under its url: name/metadata, name/upload (POST), name/download?object=&since=,
 * name/object/binary?type=bytes&key=value (the object's binary field, Range requests answered 206). Each
 * answer is JSON with an opstatus (0 = success); a request without X-Voltmx-Authorization is refused with 401.
 */
public final class SyncServer {
    private final String serviceName;
    private final JSONObject metadata;
    private final Map<String, Map<String, JSONObject>> records = new HashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final Deque<Object[]> failures = new ArrayDeque<>();
    private final HttpServer server;
    private int version;

    private SyncServer(String serviceName, Path dataFile) throws IOException, JSONException {
        this.serviceName = serviceName;
        metadata = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        JSONObject seed = (JSONObject) metadata.remove("records");
        metadata.put("opstatus", 0);
        for (Iterator<String> objects = seed == null ? new ArrayList<String>().iterator() : seed.keys(); objects.hasNext(); ) {
            String object = objects.next();
            JSONArray list = seed.getJSONArray(object);
            for (int i = 0; i < list.length(); i++) {
                change(object, "create", list.getJSONObject(i));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SyncServer start(String serviceName, Path dataFile) throws IOException, JSONException {
        return new SyncServer(serviceName, dataFile);
    }

    /** @return the base url to put under "url" in the objectServicesList */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** @return each request seen: method, path, body, authorization, reportingParams */
    public synchronized List<Map<String, String>> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The next request is answered with this HTTP status and body, as a failing server would. */
    public synchronized void failNextRequest(int httpStatus, String body) {
        failures.add(new Object[]{httpStatus, body});
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> request = new HashMap<>();
        request.put("method", exchange.getRequestMethod());
        request.put("path", path);
        request.put("body", body);
        request.put("authorization", exchange.getRequestHeaders().getFirst("X-Voltmx-Authorization"));
        request.put("reportingParams", exchange.getRequestHeaders().getFirst("X-Voltmx-ReportingParams"));
        requests.add(request);
        try {
            if (!failures.isEmpty()) {
                Object[] failure = failures.poll();
                send(exchange, (Integer) failure[0], "application/json", ((String) failure[1]).getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            String token = request.get("authorization");
            String[] parts = path.substring(1).split("/");
            if (token == null || token.isEmpty()) {
                json(exchange, 401, new JSONObject().put("opstatus", 1015).put("errmsg", "Missing authorization token"));
            } else if (!parts[0].equals(serviceName)) {
                json(exchange, 404, new JSONObject().put("opstatus", 404).put("errmsg", "No object service " + parts[0]));
            } else if (parts.length == 2 && parts[1].equals("metadata")) {
                json(exchange, 200, metadata);
            } else if (parts.length == 2 && parts[1].equals("upload")) {
                JSONArray changes = new JSONObject(body).getJSONArray("changes");
                for (int i = 0; i < changes.length(); i++) {
                    JSONObject change = changes.getJSONObject(i);
                    change(change.getString("object"), change.getString("changetype"), change.getJSONObject("data"));
                }
                json(exchange, 200, new JSONObject().put("opstatus", 0).put("uploaded", changes.length()));
            } else if (parts.length == 2 && parts[1].equals("download")) {
                Map<String, String> query = query(exchange);
                int since = Integer.parseInt(query.getOrDefault("since", "0"));
                JSONArray list = new JSONArray();
                for (JSONObject record : records.getOrDefault(query.get("object"), new HashMap<>()).values()) {
                    if (record.getInt("version") > since) {
                        list.put(record);
                    }
                }
                json(exchange, 200, new JSONObject().put("opstatus", 0).put("records", list).put("synctime", version));
            } else if (parts.length == 3 && parts[2].equals("binary")) {
                binary(exchange, parts[1]);
            } else {
                json(exchange, 404, new JSONObject().put("opstatus", 404).put("errmsg", "No such path " + path));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "application/json", "{\"opstatus\":400}".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private void change(String object, String changeType, JSONObject data) throws JSONException {
        JSONObject objectMetadata = object(object);
        Map<String, JSONObject> table = records.computeIfAbsent(object, k -> new LinkedHashMap<>());
        String key = key(objectMetadata, data);
        JSONObject record = table.get(key);
        JSONObject merged = record == null || changeType.equals("create") ? new JSONObject() : record.getJSONObject("data");
        JSONArray fields = objectMetadata.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String name = field.getString("name");
            if (data.has(name) && field.optString("type").equals("binary")) {
                blobs.put(object + "/" + key, Base64.getDecoder().decode(data.getString(name)));
                merged.put(name, blobs.get(object + "/" + key).length);
            } else if (data.has(name)) {
                merged.put(name, data.get(name));
            }
        }
        table.put(key, new JSONObject().put("data", merged).put("version", ++version).put("deleted", changeType.equals("delete")));
    }

    private void binary(HttpExchange exchange, String object) throws IOException, JSONException {
        JSONObject keys = new JSONObject();
        for (Map.Entry<String, String> param : query(exchange).entrySet()) {
            keys.put(param.getKey(), param.getValue());
        }
        byte[] blob = blobs.get(object + "/" + key(object(object), keys));
        if (blob == null) {
            json(exchange, 404, new JSONObject().put("d", new JSONObject().put("error", true).put("mfcode", "404").put("msg", "No binary")));
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(exchange, 200, "application/octet-stream", blob, null);
            return;
        }
        String[] bounds = range.substring("bytes=".length()).split("-");
        int start = Integer.parseInt(bounds[0]);
        int end = Math.min(Integer.parseInt(bounds[1]), blob.length - 1);
        if (start >= blob.length) {
            send(exchange, 416, "application/octet-stream", new byte[0], "bytes */" + blob.length);
            return;
        }
        byte[] part = new byte[end - start + 1];
        System.arraycopy(blob, start, part, 0, part.length);
        send(exchange, 206, "application/octet-stream", part, "bytes " + start + "-" + end + "/" + blob.length);
    }

    private JSONObject object(String name) throws JSONException {
        JSONArray objects = metadata.getJSONArray("objects");
        for (int i = 0; i < objects.length(); i++) {
            if (objects.getJSONObject(i).getString("name").equals(name)) {
                return objects.getJSONObject(i);
            }
        }
        throw new JSONException("No object " + name);
    }

    /** @return the record's primary key values, as text, in field order */
    private static String key(JSONObject object, JSONObject data) throws JSONException {
        StringBuilder key = new StringBuilder();
        JSONArray fields = object.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).optBoolean("pk")) {
                Object value = data.get(fields.getJSONObject(i).getString("name"));
                key.append(value instanceof Number ? String.valueOf(((Number) value).longValue()) : value).append('/');
            }
        }
        return key.toString();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        query.remove("type");
        return query;
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body, String contentRange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (contentRange != null) {
            exchange.getResponseHeaders().set("Content-Range", contentRange);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
