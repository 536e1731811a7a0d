/*
 * Provides the script's map services. getInstance lazily creates one shared MapGeoLib for the
 * abstract geometry methods, and decode turns an encoded polyline into a table of lat/lon points.
 * searchRoutes builds a directions query on the calling thread, then runs fetch, routes and decode
 * on a worker thread. Any exception on the worker goes to the error callback. A system property
 * can replace the service address.
 */
package app.imaging;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The voltmx.map services: geometry (in MapGeoLib), polyline decoding and route search. Routes
 * come from a directions service whose address is the system property voltmx.map.directionsUrl.
 */
public abstract class MapLibrary {
    /** Shape types of containsLocation; 0 is a polyline. */
    public static final int SHAPE_POLYGON = 1;
    public static final int SHAPE_CIRCLE = 2;

    /**
     * Name of the system property read at each search; when it is unset, DIRECTIONS_URL is used.
     */
    static final String DIRECTIONS_URL_SETTING = "voltmx.map.directionsUrl";
    private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";
    private static final String TAG = "MapLibrary";
    private static MapLibrary instance;

    public static synchronized MapLibrary getInstance() {
        if (instance == null) {
            instance = new MapGeoLib();
        }
        return instance;
    }

    public abstract boolean containsLocation(Object[] args);

    public abstract Object distanceBetween(Object[] args);

    /** Decodes an encoded polyline string (args[0]) into a table of {lat, lon}. */
    public static Object decode(Object[] args) {
        if (args == null || args.length == 0) {
            throw new LuaError(100, "Error", "Invalid Number of arguments to kony.map.decode()");
        }
        if (!(args[0] instanceof String)) {
            throw new LuaError(101, "Error", "Invalid Type of arguments to kony.map.decode()");
        }
        String encoded = (String) args[0];
        LuaTable points = new LuaTable();
        int index = 0;
        int lat = 0;
        int lng = 0;
        try {
            // Each point is two signed deltas, latitude then longitude, added to running totals in
            // units of 1e-5 degrees. A string that ends inside a value makes charAt throw, which
            // becomes the LuaError below.
            while (index < encoded.length()) {
                int[] next = {index};
                lat += decodeValue(encoded, next);
                lng += decodeValue(encoded, next);
                index = next[0];
                LuaTable point = new LuaTable();
                // Dividing by 1e5 turns the accumulated integers into degrees; for example, a
                // total of 3850000 gives 38.5.
                point.setTable("lat", lat / 1e5);
                point.setTable("lon", lng / 1e5);
                points.add(point);
            }
        } catch (StringIndexOutOfBoundsException e) {
            throw new LuaError(101, "Error", "Invalid encoded polyline passed to kony.map.decode()");
        }
        return points;
    }

    /** One zigzag-encoded value of five-bit chunks, each offset by 63, from position at[0]. */
    private static int decodeValue(String encoded, int[] at) {
        int result = 0;
        int shift = 0;
        int b;
        // Each character minus 63 carries five data bits plus a continue flag at 0x20. The chunks
        // fill the result from the low bits up.
        do {
            b = encoded.charAt(at[0]++) - 63;
            result |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        // The lowest bit is the sign. "A" (65 - 63 = 2) gives 1 and "@" (64 - 63 = 1) gives ~0 =
        // -1, so "A@" decodes to the single point (0.00001, -0.00001).
        return (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
    }

    /**
     * searchRoutes(criteria, successCallback, errorCallback): criteria has origin and destination
     * ({lat, lon}), optional waypoints (a list of them) and mode (driving, walking, bicycling or
     * transit). The search runs off the script thread; successCallback gets the list of routes,
     * each {summary, distance (m), duration (s), polylinePoints}, errorCallback {errorCode, errorMessage}.
     */
    public static void searchRoutes(Object[] args) {
        if (args == null || args.length < 2) {
            throw new LuaError(100, "Error", "Invalid Number of arguments to kony.map.searchRoutes()");
        }
        if (!(args[0] instanceof LuaTable) || !(args[1] instanceof Function)) {
            throw new LuaError(101, "Error", "Invalid Type of arguments to kony.map.searchRoutes()");
        }
        LuaTable criteria = (LuaTable) args[0];
        // latLng needs both lat and lon to be convertible and then gives, for example,
        // "52.5,13.4". Otherwise it gives null, and the search is refused before any request is
        // made.
        String origin = latLng(criteria.getTable("origin"));
        String destination = latLng(criteria.getTable("destination"));
        if (origin == null || destination == null) {
            throw new LuaError(101, "Error", "origin and destination with lat and lon are required by kony.map.searchRoutes()");
        }
        StringBuilder query = new StringBuilder("?origin=").append(origin).append("&destination=").append(destination);
        Object mode = criteria.getTable("mode");
        if (mode instanceof String) {
            query.append("&mode=").append(encode((String) mode));
        }
        Object waypoints = criteria.getTable("waypoints");
        if (waypoints instanceof LuaTable && !((LuaTable) waypoints).list.isEmpty()) {
            StringBuilder via = new StringBuilder();
            // A waypoint without a usable lat or lon is skipped. The rest are joined with | and
            // URL-encoded as one parameter.
            for (Object waypoint : ((LuaTable) waypoints).list) {
                String point = latLng(waypoint);
                if (point != null) {
                    via.append(via.length() == 0 ? "" : "|").append(point);
                }
            }
            query.append("&waypoints=").append(encode(via.toString()));
        }
        // The API key comes from the app properties and is sent only when one is set.
        String key = KonyMain.getAppProperty("com.google.android.geo.API_KEY");
        if (key != null) {
            query.append("&key=").append(encode(key));
        }
        final String url = System.getProperty(DIRECTIONS_URL_SETTING, DIRECTIONS_URL) + query;
        final Function onSuccess = (Function) args[1];
        final Function onError = args.length > 2 && args[2] instanceof Function ? (Function) args[2] : null;
        // The network request and parsing run on a worker so the script thread is not blocked.
        // Both callbacks are invoked from the worker through CommonUtil.invokeCallback.
        KonyMain.getRuntime().runOnWorker(() -> {
            try {
                CommonUtil.invokeCallback(routes(fetch(url)), onSuccess);
            } catch (Exception e) {
                KonyApplication.getKonyLoggerInstance().log(2, TAG, "searchRoutes failed: " + e.getMessage());
                if (onError != null) {
                    LuaTable error = new LuaTable();
                    error.setTable("errorCode", 102.0);
                    error.setTable("errorMessage", String.valueOf(e.getMessage()));
                    CommonUtil.invokeCallback(error, onError);
                }
            }
        });
    }

    private static String latLng(Object location) {
        if (!(location instanceof LuaTable)) {
            return null;
        }
        Object lat = CommonUtil.convertToType(((LuaTable) location).getTable("lat"), 1);
        Object lon = CommonUtil.convertToType(((LuaTable) location).getTable("lon"), 1);
        return lat == null || lon == null ? null : lat + "," + lon;
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform supports, so the checked exception is only
            // rethrown as unchecked.
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The whole body is read as UTF-8 before parsing. The connection is disconnected even when
        // reading or parsing fails.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /** The service's answer as the script's list of routes; a status other than OK is an error. */
    private static LuaTable routes(JSONObject answer) throws Exception {
        String status = answer.optString("status");
        // ZERO_RESULTS is accepted and yields an empty list. Any other status, including a missing
        // one, fails the search.
        if (!"OK".equals(status) && !"ZERO_RESULTS".equals(status)) {
            throw new Exception("Directions service answered " + status);
        }
        LuaTable routes = new LuaTable();
        JSONArray list = answer.optJSONArray("routes");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject route = list.getJSONObject(i);
            double distance = 0;
            double duration = 0;
            JSONArray legs = route.getJSONArray("legs");
            // A route's distance and duration are the sums of its legs' values; for example, legs
            // of 1200 m and 800 m give 2000.
            for (int j = 0; j < legs.length(); j++) {
                distance += legs.getJSONObject(j).getJSONObject("distance").getDouble("value");
                duration += legs.getJSONObject(j).getJSONObject("duration").getDouble("value");
            }
            LuaTable item = new LuaTable();
            item.setTable("summary", route.optString("summary"));
            item.setTable("distance", distance);
            item.setTable("duration", duration);
            // The overview polyline goes through decode, so its points come out in the same {lat,
            // lon} form as the script's own decode calls.
            item.setTable("polylinePoints", decode(new Object[]{
                    route.getJSONObject("overview_polyline").getString("points")}));
            routes.add(item);
        }
        return routes;
    }
}
